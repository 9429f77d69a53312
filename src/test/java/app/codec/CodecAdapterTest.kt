/*
 * Tests CodecHolder as a codec adapter over Robolectric's MediaCodec, and as the builder of an
 * adapter factory. Each test builds its own registry with no controller, so only the codec set is
 * checked.
 */
package app.codec

import android.media.MediaCodec
import android.media.MediaFormat
import contexts.ContextHolder
import factories.AdapterFactory
import mediacodec.RegistryProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import support.LoudnessRegistry

/** Drives a shadow codec through CodecHolder and builds its adapter factory. */
@RunWith(RobolectricTestRunner::class)
class CodecAdapterTest {
  private val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2)

  /**
   * Configures a raw audio decoder with no surface, crypto or flags, then starts it.
   */
  private fun startedCodec(): MediaCodec {
    val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_RAW)
    codec.configure(format, null, null, 0)
    codec.start()
    return codec
  }

  @Test
  fun adapterRunsOneBufferThroughTheCodec() {
    val registry = LoudnessRegistry(null)
    val codec = startedCodec()
    val adapter = CodecHolder(codec, registry)
    // Building the adapter registers the codec for loudness control.
    assertTrue(codec in registry.codecs)
    val input = adapter.dequeueInputBufferIndex()
    adapter.getInputBuffer(input)!!.put(byteArrayOf(1, 2, 3))
    // Queues 3 bytes at presentation time 42 µs, with no flags.
    adapter.queueInput(input, 3, 42, 0)
    val info = MediaCodec.BufferInfo()
    // The first output dequeue reports the format change rather than a buffer.
    assertEquals(MediaCodec.INFO_OUTPUT_FORMAT_CHANGED, adapter.dequeueOutputBufferIndex(info))
    assertEquals(44100, adapter.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE))
    val output = adapter.dequeueOutputBufferIndex(info)
    val bytes = ByteArray(info.size)
    adapter.getOutputBuffer(output)!!.get(bytes)
    // The raw decoder hands the bytes back unchanged, with the input's timestamp.
    assertArrayEquals(byteArrayOf(1, 2, 3), bytes)
    assertEquals(42, info.presentationTimeUs)
    adapter.releaseOutputFrame(output)
  }

  @Test
  fun registryTakesEachCodecOnceUntilReleased() {
    val registry = LoudnessRegistry(null)
    val codec = startedCodec()
    val adapter = CodecHolder(codec, registry)
    // A codec that is already in the registry cannot back a second adapter.
    assertThrows(IllegalStateException::class.java) { CodecHolder(codec, registry) }
    // Releasing the adapter takes its codec out of the registry.
    adapter.release()
    assertFalse(codec in registry.codecs)
  }

  @Test
  fun factoryHoldsContextAndProvidedRegistry() {
    val context = RuntimeEnvironment.getApplication()
    val registry = LoudnessRegistry(null)
    // With kind 2, get() gives an AdapterFactory built from the held context and the provider's
    // registry.
    val holder = CodecHolder(ContextHolder(context), RegistryProvider(registry), 2, false)
    val factory = holder.get() as AdapterFactory
    assertSame(context, factory.context)
    assertSame(registry, factory.registry)
    assertEquals(26, CodecHolder.createDefault().kind)
  }
}
