/*
 * Provides two distinct singleton markers compared by identity, and private constructors keep each
 * INSTANCE unique.
 */
package sentinels

class FirstSentinel private constructor() {
  companion object {
    @JvmField
    val INSTANCE = FirstSentinel()
  }
}

class SecondSentinel private constructor() {
  companion object {
    @JvmField
    val INSTANCE = SecondSentinel()
  }
}
