/*
 * Converts between milliseconds and microseconds and makes handlers, passing the unset-time marker
 * through unchanged.
 */
package mediautil

import android.os.Handler
import android.os.Looper

object MediaUtil {
  /**
   * Equal to Long.MIN_VALUE + 1.
   */
  const val TIME_UNSET = -9223372036854775807L

  /** A handler on this thread's looper, or on the main looper when this thread has none. */
  @JvmStatic
  fun createHandler(callback: Handler.Callback?): Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper(), callback)

  @JvmStatic
  fun msToUs(timeMs: Long): Long = if (timeMs == TIME_UNSET) timeMs else timeMs * 1000

  /**
   * Division truncates toward zero: 1999 µs gives 1 ms, and -1999 gives -1.
   */
  @JvmStatic
  fun usToMs(timeUs: Long): Long = if (timeUs == TIME_UNSET) timeUs else timeUs / 1000
}
