/*
 * Tracks the codecs under loudness management, and detaches each one from the platform controller
 * when it is unregistered.
 */
package support

import android.media.LoudnessCodecController
import android.media.MediaCodec

/** The codecs whose loudness is managed, and the controller (API 35) that manages them, if any. */
class LoudnessRegistry(@JvmField val controller: Any?) {
  @JvmField
  val codecs = HashSet<MediaCodec>()

  fun unregister(codec: MediaCodec) {
    // remove returns false for an unknown codec, so a repeated unregister skips the controller.
    // With a null controller, only the set changes.
    if (codecs.remove(codec)) {
      (controller as LoudnessCodecController?)?.removeMediaCodec(codec)
    }
  }
}

object CallbackGuard {
  /** Registered lifecycle callbacks are not supported: a dispatch that finds one is refused. */
  @JvmStatic
  fun reject(): Unit = throw UnsupportedOperationException("registered lifecycle callbacks are not supported")
}
