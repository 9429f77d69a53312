/*
 * Tests CodecHolder's camera roles under Robolectric: opening a camera on the camera thread,
 * polling motion events by id, handing an output surface to a processor, and the log level of
 * failures. The closeImage helper builds a processor on a given executor, optionally marked
 * released, and passes the shared output through CodecHolder. Inline executors make the task's
 * effect visible before each assertion.
 */
package app.codec

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.util.Log
import android.util.LongSparseArray
import android.view.MotionEvent
import android.view.Surface
import deferred.LazyRef
import embedding.MotionEventId
import java.util.PriorityQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import processing.ProcessorNode
import processing.SurfaceProcessor
import surfaces.OutputConfig
import surfaces.OutputSurface
import threading.CameraThreads

@RunWith(RobolectricTestRunner::class)
class CameraTest {
  /**
   * JUnit makes a new test instance for each test, so each test gets its own real Surface, and
   * closing it in one test does not affect another.
   */
  private val output = OutputSurface(Surface(SurfaceTexture(0)))

  private fun closeImage(executor: Executor, released: Boolean = false): SurfaceProcessor {
    val processor = SurfaceProcessor(executor)
    processor.released.set(released)
    // OutputConfig(1) targets Preview.
    CodecHolder(OutputConfig(1), ProcessorNode(processor), 0, false).closeImage(output)
    return processor
  }

  @Test
  fun openCameraOnCameraThread() {
    val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
    shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    val threads = CameraThreads()
    var thread = ""
    CodecHolder(LazyRef { manager }, threads).openCamera("0", object : CameraDevice.StateCallback() {
      override fun onOpened(camera: CameraDevice) { thread = Thread.currentThread().name }
      override fun onDisconnected(camera: CameraDevice) {}
      override fun onError(camera: CameraDevice, error: Int) {}
    })
    // Robolectric holds posts on the camera looper until it is idled, so without this call
    // onOpened would not have run yet.
    shadowOf(threads.handler().looper).idle()
    // This is the name that CameraThreads gives its HandlerThread.
    assertEquals("CameraThreads", thread)
  }

  @Test
  fun pollMotionEventDropsOlder() {
    val holder = CodecHolder(16)
    val events = holder.primary as LongSparseArray<MotionEvent>
    for (id in longArrayOf(3, 5, 7)) {
      events.put(id, MotionEvent.obtain(0, 0, 0, 0f, 0f, 0))
      (holder.secondary as PriorityQueue<Long>).add(id)
    }
    // Ids 3, 5 and 7 are queued. Polling 5 returns its event and drops every older entry, so the
    // first key left is 7.
    assertEquals(events.get(5), holder.pollMotionEvent(MotionEventId(5)))
    assertEquals(7L, events.keyAt(0))
    // 4 was never stored, so the poll finds nothing.
    assertNull(holder.pollMotionEvent(MotionEventId(4)))
  }

  @Test
  fun closeImageHandsOutputToProcessor() {
    // The runnable runs on the calling thread, so the output is already in outputs.
    assertEquals(listOf(output), closeImage({ it.run() }).outputs)
  }

  @Test
  fun closeImageOfReleasedProcessor() {
    closeImage({ it.run() }, true)
    // With the processor marked released, the output's Surface ends up released and is no longer
    // valid.
    assertFalse(output.surface.isValid)
  }

  @Test
  fun closeImageWhenTaskIsRefused() {
    closeImage({ throw RejectedExecutionException() })
    // Work that the executor refuses falls back to releasing the output.
    assertFalse(output.surface.isValid)
  }

  @Test
  fun onFailureLogLevel() {
    val videoCapture = CodecHolder(OutputConfig(2), null, 0, false)
    // A cancellation on the video capture target logs at debug level. Any other failure, or a
    // cancellation on Preview, logs a warning.
    videoCapture.onFailure(CancellationException())
    videoCapture.onFailure(RuntimeException())
    CodecHolder(OutputConfig(1), null, 0, false).onFailure(CancellationException())
    val logs = ShadowLog.getLogsForTag("DualSurfaceProcessorNode")
    assertEquals(listOf(Log.DEBUG, Log.WARN, Log.WARN), logs.map { it.type })
    // The message ends with the TargetNames form of OutputConfig(1).
    assertTrue(logs[2].msg.endsWith("Target: Preview"))
  }
}
