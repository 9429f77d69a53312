/*
 * Turns a checked IOException into an UncheckedIOException that keeps it as the cause.
 */
package errors

import java.io.IOException
import java.io.UncheckedIOException

object Failures {
  /** Rethrows the I/O error unchecked. */
  @JvmStatic
  fun propagate(e: IOException): Unit = throw UncheckedIOException(e)
}
