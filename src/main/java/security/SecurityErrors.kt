/*
 * Throws GeneralSecurityException with a message, optionally followed by its subject. For example,
 * failFor(7, "size: ") gives "size: 7", and a null subject appends "null".
 */
package security

import java.security.GeneralSecurityException

object SecurityErrors {
  @JvmStatic
  fun fail(message: String): Unit = throw GeneralSecurityException(message)

  /** The message is followed by what it is about. */
  @JvmStatic
  fun failFor(subject: Any?, message: String): Unit = throw GeneralSecurityException(message + subject)
}
