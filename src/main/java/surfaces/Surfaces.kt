/*
 * Wraps a Surface that a processor draws into, and records as TargetNames bits which use cases an
 * output feeds.
 */
package surfaces

import android.view.Surface

/** A surface that a processor draws into; closing it releases the surface. */
class OutputSurface(@JvmField val surface: Surface) {
  fun close() {
    surface.release()
  }
}

/** targets: the use cases (TargetNames) that the output feeds. */
class OutputConfig(@JvmField val targets: Int)
