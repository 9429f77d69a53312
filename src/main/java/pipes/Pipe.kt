/*
 * Declares a single-method transform that PipeCollector applies to each flow value.
 */
package pipes

/** The transform applied to each value of a flow. */
fun interface Pipe {
  fun apply(value: Any?): Any?
}
