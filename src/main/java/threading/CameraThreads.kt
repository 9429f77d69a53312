/*
 * Starts a HandlerThread named "CameraThreads" on first use, and exposes it both as a handler and
 * as an executor that posts tasks to it.
 */
package threading

import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.Executor

/** The camera's own thread, started on first use, as a handler and as an executor. */
class CameraThreads {
  private val cameraHandler by lazy { Handler(HandlerThread("CameraThreads").apply { start() }.looper) }

  /**
   * Creating the executor does not start the thread; the first task it runs does.
   */
  @JvmField
  val executor: Lazy<Executor> = lazy { Executor { cameraHandler.post(it) } }

  fun handler(): Handler = cameraHandler
}
