/*
 * Declares the checked exception for unparsable input, with an optional cause.
 */
package parsing

class ParseFailure(message: String, cause: Throwable?) : Exception(message, cause)
