/*
 * Declares how a pending image result is handed over, or reported as failed.
 */
package futures

interface ResultCallback {
  fun closeImage(value: Any?)
  fun onFailure(error: Throwable)
}
