/*
 * Declares the listener told of each rendered frame's presentation time and render nanoTime.
 */
package video

import mediacodec.CodecAdapter

fun interface FrameRenderedCallback {
  fun onFrameRendered(adapter: CodecAdapter, presentationTimeUs: Long, nanoTime: Long)
}
