/*
 * Throws a NullPointerException with the given message for a missing argument.
 */
package preconditions

object Arguments {
  @JvmStatic
  fun nullArgument(message: String): Unit = throw NullPointerException(message)
}
