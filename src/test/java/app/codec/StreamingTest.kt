/*
 * Drives CodecHolder against the streaming classes in three ways: preparing tracks from a built
 * session description, finishing a seek on a client, and serving as an extractor's track sink. A
 * shared period stores each successful load's channel under its encoding and counts down on every
 * finished load. The source counts its refreshes. Together these let the tests see what started
 * and on which thread.
 */
package app.codec

import android.net.Uri
import android.os.Handler
import android.os.Looper
import collect.ListFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import streaming.MediaDescription
import streaming.RtpMap
import streaming.SessionDescription
import streaming.SessionHeaders
import streaming.SessionListener
import streaming.StreamClient
import streaming.StreamPeriod
import streaming.SourceListener
import streaming.StreamSource
import tracks.FixedTrack

@RunWith(RobolectricTestRunner::class)
class StreamingTest {
  private var refreshes = 0
  private val source = StreamSource { refreshes++ }
  private val loaded = ConcurrentHashMap<String, Any>()
  private val loadsEnded = CountDownLatch(2)
  /**
   * The channel factory returns the current thread's name, so each stored channel names the thread
   * that opened it.
   */
  private val period = StreamPeriod({ Thread.currentThread().name }, { loadable, error ->
    if (error == null) loaded[loadable.track.media.rtpMap.encoding] = loadable.channel!!
    loadsEnded.countDown()
  }, SourceListener(source), Handler(Looper.getMainLooper()))

  private fun client(server: (Long) -> Unit = {}) = StreamClient(Uri.EMPTY, SessionListener(period), server)

  private fun description(range: String?, vararg encodings: String): CodecHolder {
    val media = Array<Any?>(encodings.size) { MediaDescription(RtpMap(encodings[it])) }
    val attributes = if (range == null) mapOf() else mapOf("range" to range)
    return CodecHolder(SessionHeaders(), SessionDescription(attributes, ListFactory.fromArray(media.size, media)), 0, false)
  }

  private fun prepare(range: String?, vararg encodings: String) =
    client().also { CodecHolder(it).prepareTracks(description(range, *encodings)) }

  @Test
  fun prepareTracksLoadsSupportedTracksAndRefreshesSource() {
    val client = prepare("npt=0-12.5", "H264", "unknown", "AMR")
    assertTrue(loadsEnded.await(5, TimeUnit.SECONDS))
    // "unknown" is skipped, so H264 and AMR get loader threads 0 and 1, and the range 0 to 12.5
    // seconds becomes 12,500,000 microseconds.
    assertEquals(mapOf("H264" to "TrackLoader:0", "AMR" to "TrackLoader:1"), loaded)
    assertEquals(12_500_000L, source.durationUs)
    assertTrue(source.seekable)
    assertFalse(source.live)
    assertEquals(1, refreshes)
    assertTrue(client.tracksReady)
  }

  @Test
  fun prepareTracksReportsErrorsAndStartsNothing() {
    val malformed = prepare("npt=soon", "H264")
    val unsupported = prepare(null, "unknown")
    // A bad range and a description with no supported encoding each leave an error on the client's
    // listener; neither one starts a loader or refreshes the source.
    assertEquals("SDP format error.", malformed.listener.error?.message)
    assertEquals("No playable track.", unsupported.listener.error?.message)
    assertTrue(period.loaders.isEmpty())
    assertEquals(0, refreshes)
  }

  @Test
  fun openEndedRangeMakesSourceLive() {
    prepare("npt=now-", "H264")
    assertTrue(source.live)
    assertFalse(source.seekable)
  }

  @Test
  fun finishSeekPlaysPendingPositionOnlyInStateTwo() {
    val played = ArrayList<Long>()
    val client = client { played.add(it) }
    val session = CodecHolder(client)
    // A new client is not in state 2, so this call throws.
    assertThrows(IllegalStateException::class.java) { session.finishSeek() }
    client.state = 2
    client.seekRequested = true
    client.pendingSeekUs = 5_000_000
    // The pending 5,000,000 microseconds reach the server as 5000 milliseconds.
    session.finishSeek()
    assertEquals(1, client.state)
    assertFalse(client.seekRequested)
    assertEquals(listOf(5000L), played)
  }

  @Test
  fun extractorSinkHandsOutFixedTrackAndFinishesPeriod() {
    val track = FixedTrack()
    val sink = CodecHolder(track, period, 0, false)
    // The same fixed track comes back for the arguments 7 and 2.
    assertSame(track, sink.getTrack(7, 2))
    sink.onTracksEnded()
    // Ending tracks posts preparation to the main looper, so the period shows as prepared only
    // after the looper is idled.
    assertFalse(period.prepared)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(period.prepared)
  }
}
