/*
 * Provides a single marker object, and its private constructor keeps INSTANCE the only one.
 */
package markers

class EmptyMarker private constructor() {
  companion object {
    @JvmField
    val INSTANCE = EmptyMarker()
  }
}
