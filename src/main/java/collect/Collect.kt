/*
 * Supplies a bounded view over an array, together with small helpers that grow a capacity and
 * check sizes.
 */
package collect

/** The first length elements of an array, which it does not copy. */
class FixedList(private val elements: Array<Any?>, @JvmField val length: Int) {
  fun get(index: Int): Any? {
    // Checks against length, not the array's size, so elements past length stay hidden.
    if (index < 0 || index >= length) {
      throw IndexOutOfBoundsException("index $index, length $length")
    }
    return elements[index]
  }

  fun isEmpty(): Boolean = length == 0
}

object ListFactory {
  @JvmStatic
  fun fromArray(size: Int, array: Array<Any?>): FixedList = FixedList(array, size)
}

/**
 * Example: old 10 and min 12 give max(12, 10 + 5 + 1) = 16, while old 0 and min 1 give 1. If the
 * sum overflows Int to a negative value, maxOf returns minCapacity.
 */
object Capacity {
  /** oldCapacity when minCapacity fits in it; else at least half as much again, and no less than minCapacity. */
  @JvmStatic
  fun expand(oldCapacity: Int, minCapacity: Int): Int =
      if (minCapacity <= oldCapacity) oldCapacity else maxOf(minCapacity, oldCapacity + (oldCapacity shr 1) + 1)
}

object SizeChecks {
  @JvmStatic
  fun requireNonNegative(value: Int, name: String): Int {
    require(value >= 0) { "$name cannot be negative but was: $value" }
    return value
  }
}
