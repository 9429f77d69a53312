/*
 * Passes the framework's answer about a key event along a chain of replies until it reaches a
 * KeyHandledCallback.
 */
package callbacks

import embedding.KeyHandledCallback

/** kind 14: takes "handled" from the framework's answer to its target reply; kind 1: tells the KeyHandledCallback. */
class IndexedReply(private val kind: Int, private val target: Any) {
  fun reply(answer: Any?) {
    when (kind) {
      // Only a Boolean true under "handled" counts, so a null answer or a missing key gives false.
      14 -> (target as IndexedReply).reply((answer as Map<*, *>?)?.get("handled") == true)
      // Here the answer must be a non-null Boolean; any kind other than 14 or 1 does nothing.
      1 -> (target as KeyHandledCallback).onHandled(answer as Boolean)
    }
  }
}
