/*
 * Tests CodecHolder's data roles: serializing event messages, finding transport backends from the
 * package manifest, filtering loaded manifests by keys, and wrapping JSON requests. Manifest
 * records the keys it was copied with, so load shows whether filtering happened.
 */
package app.codec

import android.content.pm.ServiceInfo
import android.net.Uri
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import events.EventMessage
import java.io.InputStream
import java.nio.ByteBuffer
import loading.Parser
import manifests.FilterableManifest
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import requests.Request
import upstream.SourceInputStream

/** Event bytes, backend lookup, manifest filtering and requests. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
  private class Manifest(val keys: List<*>?) : FilterableManifest {
    override fun copy(keys: List<*>) = Manifest(keys)
  }

  private fun load(keys: List<*>): List<*>? {
    val parser = object : Parser {
      // Always parses to an unfiltered manifest, so any keys seen must have come from copy.
      override fun loadMedia(uri: Uri, input: SourceInputStream) = Manifest(null)
    }
    val input = SourceInputStream(InputStream.nullInputStream())
    return (CodecHolder(parser, keys, 0, false).loadMedia(Uri.EMPTY, input) as Manifest).keys
  }

  @Test
  fun serializeWritesOnlyTheGivenMessage() {
    val holder = CodecHolder(0)
    // A first message with a larger, 40-byte data array is serialized before the one that is
    // checked.
    holder.serialize(EventMessage("scheme", "value", 9, 9, ByteArray(40)))
    // Expected big-endian layout: "a" and "b", each ended by a zero byte (4 bytes), then duration
    // 5 and id 7 as 8-byte longs, then 3 data bytes, for 4 + 8 + 8 + 3 = 23.
    val expected = ByteBuffer.allocate(23).put("a\u0000b\u0000".toByteArray())
        .putLong(5).putLong(7).put(byteArrayOf(1, 2, 3)).array()
    // Exactly 23 bytes, so nothing of the earlier 40-byte message remains.
    assertArrayEquals(expected, holder.serialize(EventMessage("a", "b", 5, 7, byteArrayOf(1, 2, 3))))
  }

  @Test
  fun createBackendReadsTheManifestOnce() {
    val application = RuntimeEnvironment.getApplication()
    val holder = CodecHolder(0, application)
    val first = holder.createBackend("cct")
    assertEquals(CctBackendFactory::class.java, first!!.javaClass)
    // An unknown backend name gives null.
    assertNull(holder.createBackend("unknown"))
    // Adding a service entry changes what the package manifest lists.
    shadowOf(application.packageManager).addOrUpdateService(ServiceInfo().apply {
      packageName = application.packageName
      name = TransportBackendDiscovery::class.java.name
    })
    // After that change the lookup still finds cct, but returns a new factory object.
    assertNotSame(first, holder.createBackend("cct")!!)
  }

  @Test
  fun loadMediaFiltersByNonEmptyKeys() {
    assertEquals(listOf("video"), load(listOf("video")))
    // Empty keys leave the parsed manifest as it is, so copy is never called.
    assertNull(load(emptyList<Any>()))
  }

  @Test
  fun fromRequestKeepsRequestAndParsedPayload() {
    val request = Request("{\"id\":4}")
    val holder = CodecHolder.fromRequest(request)
    // The request itself is kept, and its payload is parsed into a JSONObject.
    assertSame(request, holder.secondary)
    assertEquals(4, (holder.primary as JSONObject).getInt("id"))
  }
}
