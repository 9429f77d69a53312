/*
 * Gives small shared helpers: a state check, log wrappers over android.util.Log, a startup hook,
 * and upper casing that does not depend on the locale.
 */
package util

import android.util.Log
import java.util.Locale

object Checks {
  @JvmStatic
  fun checkState(state: Boolean) {
    if (!state) {
      // Thrown without a message, so the stack trace is the only clue to the cause.
      throw IllegalStateException()
    }
  }
}

object Logger {
  @JvmStatic
  fun debug(tag: String, message: String) {
    Log.d(tag, message)
  }

  @JvmStatic
  fun warn(tag: String, message: String, error: Throwable?) {
    // error may be null, in which case only the message is logged.
    Log.w(tag, message, error)
  }
}

/**
 * Called when an adapter's default options are built; nothing the library does needs to be set up
 * first yet.
 */
object Startup {
  @JvmStatic
  fun init() {
  }
}

object TextCase {
  /** Upper case by Locale.ROOT, so a device's locale (Turkish dotless i) never changes the result. */
  @JvmStatic
  fun upper(text: String): String = text.uppercase(Locale.ROOT)
}
