/*
 * Throws a NullPointerException carrying the given message, so it never returns normally.
 */
package nulls

object NullChecks {
  @JvmStatic
  fun fail(message: String): Unit = throw NullPointerException(message)
}
