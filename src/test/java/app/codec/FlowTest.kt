/*
 * Collects CodecHolder flows whose leading number picks the operator: 1 maps a source flow through
 * a Pipe, 9 catches failures with a handler, and 10 drops any value that an Equivalence calls the
 * same as the one before it.
 */
package app.codec

import flows.Equivalence
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.fail
import org.junit.Test
import pipes.Pipe

class FlowTest {
  private val identity = Pipe { it }

  @Test
  fun sourceFlowValuesGoThroughPipe() = runBlocking {
    assertEquals(listOf(10, 20), CodecHolder(1, Pipe { it as Int * 10 }, flowOf(1, 2)).toList())
  }

  @Test
  fun catchHandsUpstreamFailureToHandler() = runBlocking {
    val handler: suspend (FlowCollector<Any?>, Throwable) -> Unit = { collector, error -> collector.emit(error.message) }
    val failing = CodecHolder(1, identity, flow { emit(1); throw IllegalStateException("upstream") })
    // The source emits 1 and then throws, so the handler runs after that value and emits the
    // error's message; with no failure, as on the next line, it never runs.
    assertEquals(listOf(1, "upstream"), CodecHolder(9, handler, failing).toList())
    assertEquals(listOf(1), CodecHolder(9, handler, CodecHolder(1, identity, flowOf(1))).toList())
  }

  @Test
  fun catchLetsDownstreamFailureReachCaller() {
    val handler: suspend (FlowCollector<Any?>, Throwable) -> Unit = { _, _ -> fail("handler called") }
    val caught = CodecHolder(9, handler, CodecHolder(1, identity, flowOf(1)))
    val error = assertThrows(IllegalStateException::class.java) {
      // The throw comes from the collector below the catch, so it reaches the caller and the
      // failing handler is never run.
      runBlocking { caught.collect { throw IllegalStateException("downstream") } }
    }
    assertEquals("downstream", error.message)
  }

  @Test
  fun distinctUntilChangedUsesSamenessAndFreshHolder() = runBlocking {
    val ignoreCase = object : Equivalence() {
      override fun same(previous: Any?, value: Any?) = (previous as String).equals(value as String, true)
    }
    val distinct = CodecHolder(10, ignoreCase, flowOf("a", "A", "b", "a"))
    assertEquals(listOf("a", "b", "a"), distinct.toList())
    // Collecting again gives the same list, so the previous value is not kept from one collection
    // to the next.
    assertEquals(listOf("a", "b", "a"), distinct.toList())
  }
}
