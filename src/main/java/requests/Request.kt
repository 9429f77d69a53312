/*
 * Holds a request body and hands it back unchanged as its payload.
 */
package requests

/** A request whose payload is JSON text. */
class Request(private val body: String) {
  fun payload(): String = body
}
