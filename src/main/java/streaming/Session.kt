/*
 * Models the client side of a streaming session. The client forwards play requests to its server
 * function, the listener keeps the first error for the period, and the description classes carry
 * the session's media. SessionTiming parses npt play ranges into milliseconds.
 */
package streaming

import android.net.Uri
import collect.FixedList
import mediautil.MediaUtil
import parsing.ParseFailure

/**
 * A streaming session's client side. Playing from a position is asked of the server through the
 * function its creator hands in.
 */
class StreamClient(@JvmField val uri: Uri, @JvmField val listener: SessionListener, private val server: (Long) -> Unit) {
  @JvmField
  var tracksReady = false

  @JvmField
  var state = 0

  @JvmField
  var seekRequested = false

  @JvmField
  var pendingSeekUs = MediaUtil.TIME_UNSET

  fun play(positionMs: Long) {
    // Passes the position on in milliseconds as given, with no conversion.
    server(positionMs)
  }
}

/** Hears of the session for its period; the first error reported is kept. */
class SessionListener(@JvmField val period: StreamPeriod) {
  @JvmField
  var error: Exception? = null

  fun reportError(message: String, cause: Throwable?) {
    // Later errors are dropped, so the first cause stays visible.
    if (error == null) {
      error = Exception(message, cause)
    }
  }
}

class SessionHeaders

class RtpMap(@JvmField val encoding: String)

class MediaDescription(@JvmField val rtpMap: RtpMap)

class SessionDescription(@JvmField val attributes: Map<String, String>, @JvmField val media: FixedList)

class MediaTrack(@JvmField val headers: SessionHeaders, @JvmField val media: MediaDescription, @JvmField val uri: Uri)

/** The span that a session plays; stopMs is MediaUtil.TIME_UNSET when it has no end. */
class SessionTiming(@JvmField val startMs: Long, @JvmField val stopMs: Long) {
  companion object {
    @JvmField
    val DEFAULT = SessionTiming(0, MediaUtil.TIME_UNSET)

    /**
     * The start is "now" or seconds with an optional fraction, and the stop part may be empty.
     */
    private val NPT = Regex("npt=(now|\\d+(?:\\.\\d+)?)-(\\d+(?:\\.\\d+)?)?")

    /** Parses an npt range in seconds, such as "npt=0-12.5", "npt=now-" or "npt=3-". */
    @JvmStatic
    fun parse(range: String): SessionTiming {
      // matchEntire needs the whole string to match, so any trailing text fails the parse.
      val match = NPT.matchEntire(range) ?: throw ParseFailure("Invalid range: $range", null)
      val (start, stop) = match.destructured
      // For example, "npt=0-12.5" gives (0, 12500), "npt=now-" gives (0, TIME_UNSET), and "npt=3-"
      // gives (3000, TIME_UNSET).
      return SessionTiming(if (start == "now") 0 else toMs(start), if (stop.isEmpty()) DEFAULT.stopMs else toMs(stop))
    }

    /**
     * Truncates toward zero after scaling, so "1.0005" seconds gives 1000 ms.
     */
    private fun toMs(seconds: String): Long = (seconds.toDouble() * 1000).toLong()
  }
}
