/*
 * Runs one deferred action chosen by kind: kind 9 releases the output's Surface, and other kinds
 * do nothing.
 */
package runnables

import surfaces.OutputSurface

/** kind 9: closes the output. */
class IndexedRunnable(private val kind: Int, private val target: Any) : Runnable {
  override fun run() {
    if (kind == 9) {
      (target as OutputSurface).close()
    }
  }
}
