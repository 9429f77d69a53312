package tracks

import extraction.TrackSink

/** The one sink that every track is given. */
class FixedTrack : TrackSink
