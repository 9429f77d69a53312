/*
 * Lets a surface processor take output surfaces on its executor, with a fallback that runs on the
 * calling thread when the executor refuses the work. ProcessorNode wraps one processor, and
 * ProcessorTask is the work that adds an output to its list.
 */
package processing

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import surfaces.OutputSurface

class ProcessorNode(@JvmField val processor: SurfaceProcessor)

/** Renders into the output surfaces it is handed; it works on its own executor. */
class SurfaceProcessor(private val executor: Executor) {
  @JvmField
  val released = AtomicBoolean()

  @JvmField
  val outputs = ArrayList<OutputSurface>()

  /** Runs the task on the executor, or the fallback here when the executor refuses it. */
  fun runSafely(task: Runnable, fallback: Runnable) {
    try {
      executor.execute(task)
    } catch (e: RejectedExecutionException) {
      // Only RejectedExecutionException is caught, so any other error from execute propagates.
      fallback.run()
    }
  }
}

/** kind 1: hands the output to the processor. */
class ProcessorTask(private val kind: Int, private val processor: SurfaceProcessor, private val output: OutputSurface) :
    Runnable {
  override fun run() {
    if (kind == 1) {
      // Other kinds do nothing.
      processor.outputs.add(output)
    }
  }
}
