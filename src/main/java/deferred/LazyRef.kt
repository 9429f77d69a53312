/*
 * Defers making a value until it is first asked for, using Kotlin's synchronized lazy delegate.
 */
package deferred

/** Makes its value on the first get() and keeps it. */
class LazyRef(factory: () -> Any) {
  private val value by lazy(factory)

  fun get(): Any = value
}
