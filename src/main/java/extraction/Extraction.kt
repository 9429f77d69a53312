/*
 * Declares where an extractor sends its tracks, how it signals that track discovery has ended, and
 * how it hands over its seek index.
 */
package extraction

interface ExtractorSink {
  fun getTrack(id: Int, type: Int): TrackSink
  fun onTracksEnded()
  fun setCallback(seekIndex: SeekIndex)
}

/** Tells where in the stream a position lies. */
interface SeekIndex

/** Takes the samples of one track. */
interface TrackSink
