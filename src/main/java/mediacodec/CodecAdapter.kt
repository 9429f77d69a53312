/*
 * Declares the codec operations that the player uses, and bridges frame-rendered events to a
 * listener that receives the adapter rather than the raw MediaCodec. A buffer goes through by
 * dequeuing an input index, filling getInputBuffer, queuing it, then dequeuing output indices and
 * releasing them.
 */
package mediacodec

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.os.Handler
import android.view.Surface
import decoding.SampleCryptoInfo
import java.nio.ByteBuffer
import video.FrameRenderedCallback

/** A codec as the player drives it. */
interface CodecAdapter {
  fun setFrameMetadataListener(listener: FrameRenderedCallback, handler: Handler)
  fun dequeueInputBufferIndex(): Int
  fun subscribeVendorParameters(list: ArrayList<String>)
  fun unsubscribeVendorParameters(list: ArrayList<String>)
  fun flush()
  fun setCodecParameters(bundle: Bundle)
  fun queueSecureInput(index: Int, cryptoInfo: SampleCryptoInfo, timeUs: Long, flags: Int)
  fun queueInput(index: Int, size: Int, timeUs: Long, flags: Int)
  /**
   * May return a MediaCodec INFO_ constant such as INFO_OUTPUT_FORMAT_CHANGED instead of a buffer
   * index. After that, getOutputFormat reports the new format.
   */
  fun dequeueOutputBufferIndex(info: MediaCodec.BufferInfo): Int
  /**
   * Takes the render time before the index, the reverse of the order in
   * MediaCodec.releaseOutputBuffer.
   */
  fun releaseOutput(renderTimeNs: Long, index: Int)
  fun releaseOutputFrame(index: Int)
  fun setScalingMode(mode: Int)
  fun getOutputFormat(): MediaFormat
  fun release()
  fun detachOutputSurface()
  fun getInputBuffer(index: Int): ByteBuffer?
  fun setOutputSurface(surface: Surface)
  fun getOutputBuffer(index: Int): ByteBuffer?
}

/** Options of the default adapter; none are set yet. */
class AdapterOptions

/** Hands each frame that the codec rendered to the listener, with the adapter it came from. */
class FrameRenderedBridge(
    private val adapter: CodecAdapter,
    private val listener: FrameRenderedCallback,
    private val kind: Int) : MediaCodec.OnFrameRenderedListener {
  override fun onFrameRendered(codec: MediaCodec, presentationTimeUs: Long, nanoTime: Long) {
    // Passes the adapter in place of the codec, so the listener only ever receives the adapter.
    listener.onFrameRendered(adapter, presentationTimeUs, nanoTime)
  }
}
