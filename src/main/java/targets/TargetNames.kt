/*
 * Turns target bits into names. The linked map keeps the order Preview, VideoCapture,
 * ImageCapture, so 5 gives "Preview|ImageCapture" and 0 gives an empty string.
 */
package targets

object TargetNames {
  private val NAMES = linkedMapOf(1 to "Preview", 2 to "VideoCapture", 4 to "ImageCapture")

  /** The names of the bits set in targets, joined by "|". */
  @JvmStatic
  fun describe(targets: Int): String = NAMES.filterKeys { targets and it != 0 }.values.joinToString("|")
}
