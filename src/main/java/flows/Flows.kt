/*
 * Provides three flow collectors, each forwarding to the downstream collector it wraps. One
 * collects while capturing upstream errors, one drops values judged the same as the last, and one
 * maps each value through a Pipe.
 */
package flows

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import pipes.Pipe
import refs.ObjectHolder

object FlowErrors {
  /**
   * Collects upstream into collector; the result (or the continuation's value) is the Throwable
   * that upstream threw, or null. One thrown by the collector is rethrown.
   */
  @JvmStatic
  fun collectCatching(upstream: Flow<Any?>, collector: FlowCollector<Any?>, continuation: Continuation<Any?>):
      Any? {
    val block: suspend () -> Any? = {
      var caught: Throwable? = null
      upstream.catch { caught = it }.collect(collector)
      caught
    }
    // Runs the block in the caller's continuation without dispatching. If collection suspends,
    // this returns COROUTINE_SUSPENDED and the result later resumes continuation.
    return block.startCoroutineUninterceptedOrReturn(continuation)
  }
}

/** Tells whether two values of a flow count as the same; by default, when they are equal. */
open class Equivalence {
  open fun same(previous: Any?, value: Any?): Boolean = previous == value
}

/** Emits a value when none was emitted yet from the holder, or when it differs from the last one. */
class DistinctCollector(
    private val holder: ObjectHolder,
    private val collector: FlowCollector<Any?>,
    private val sameness: Equivalence) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    // The holder is passed in and outlives this collector, so a holder shared between collections
    // carries the last value across them.
    val previous = holder.value
    // NONE is compared by identity, so a stored null still counts as a real previous value. For
    // example, the values 1, 1, 2 emit only 1 and 2.
    if (previous === ObjectHolder.NONE || !sameness.same(previous, value)) {
      // Stored before emitting, so the value counts as seen even if the downstream emit throws.
      holder.value = value
      collector.emit(value)
    }
  }
}

/** kind 1: emits what the pipe makes of each value. */
class PipeCollector(private val kind: Int, private val collector: FlowCollector<Any?>, private val pipe: Pipe) :
    FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    collector.emit(pipe.apply(value))
  }
}
