/*
 * Prepares a streaming period by loading each track's data channel on a background thread. A
 * TrackLoader pairs a TrackLoadable, which opens the channel through the period's ChannelFactory,
 * with a Loader that retries the load and reports the outcome to a LoadCallback. StreamSource
 * keeps what is known of the stream and pushes each refresh to its owner, and PeriodTask marks the
 * period as prepared.
 */
package streaming

import android.os.Handler
import java.util.concurrent.Executors
import mediautil.MediaUtil

/** Opens the data channel of a track; the transport to the server is the period creator's. */
fun interface ChannelFactory {
  fun open(track: MediaTrack): Any
}

/** Hears when a track's load ends: error is null when the loadable ran through. */
fun interface LoadCallback {
  fun onLoadEnded(loadable: TrackLoadable, error: Exception?)
}

class StreamPeriod(
    @JvmField val channelFactory: ChannelFactory,
    @JvmField val loaderCallback: LoadCallback,
    @JvmField val sourceListener: SourceListener,
    @JvmField val handler: Handler) {
  @JvmField
  val loaders = ArrayList<TrackLoader>()

  @JvmField
  var prepared = false
}

class SourceListener(@JvmField val source: StreamSource)

/** What the player knows of the stream; each refresh is handed to the player through onRefresh. */
class StreamSource(private val onRefresh: (StreamSource) -> Unit) {
  /**
   * Starts as MediaUtil.TIME_UNSET until a refresh supplies a duration.
   */
  @JvmField
  var durationUs = MediaUtil.TIME_UNSET

  @JvmField
  var seekable = false

  @JvmField
  var live = false

  @JvmField
  var placeholder = true

  fun notifySourceInfoRefreshed() {
    // Calls onRefresh synchronously on the caller's thread.
    onRefresh(this)
  }
}

/** kind 0: the period finishes preparing. */
class PeriodTask(private val period: StreamPeriod, private val kind: Int) : Runnable {
  override fun run() {
    if (kind == 0) {
      period.prepared = true
    }
  }
}

/** Opens its track's data channel. */
class TrackLoadable(@JvmField val track: MediaTrack, private val channelFactory: ChannelFactory) {
  /**
   * Volatile, because load writes it on the loader thread while other threads read it.
   */
  @JvmField
  @Volatile
  var channel: Any? = null

  fun load() {
    channel = channelFactory.open(track)
  }
}

class LoadInfo(@JvmField val loadable: TrackLoadable)

/** Runs loadables on its own thread, trying each up to minRetries more times, and reports to the callback. */
class Loader(name: String) {
  /**
   * One daemon thread per Loader, so queued loads run one at a time and in order, and do not keep
   * the process alive.
   */
  private val thread = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }

  fun startLoading(loadable: TrackLoadable, callback: LoadCallback, minRetries: Int) {
    thread.execute {
      var error: Exception? = null
      // A minRetries of 2 gives up to three attempts. A negative value gives an empty range, so
      // load never runs and the callback gets a null error.
      for (attempt in 0..minRetries) {
        try {
          loadable.load()
          // Reset so that an earlier failed attempt is not reported after a success.
          error = null
          break
        } catch (e: Exception) {
          error = e
        }
      }
      // Runs on the loader thread, with the last attempt's exception when every attempt failed.
      callback.onLoadEnded(loadable, error)
    }
  }
}

class TrackLoader(period: StreamPeriod, track: MediaTrack, index: Int, channelFactory: ChannelFactory) {
  @JvmField
  val loadInfo = LoadInfo(TrackLoadable(track, channelFactory))

  /**
   * Names the thread after the track index, for example "TrackLoader:0".
   */
  @JvmField
  val loader = Loader("TrackLoader:$index")
}
