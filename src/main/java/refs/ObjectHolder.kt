/*
 * Holds one mutable value with a NONE sentinel of its own identity, so null remains a value that
 * can be stored.
 */
package refs

/** One mutable value; NONE until a value is set. */
class ObjectHolder {
  @JvmField
  var value: Any? = NONE

  companion object {
    @JvmField
    val NONE = Any()
  }
}
