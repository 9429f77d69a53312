/*
 * Declares the channel that carries a key-event message to the framework, whose answer comes back
 * through an IndexedReply.
 */
package channels

import callbacks.IndexedReply

/** The channel to the framework, which answers each message through the reply. */
fun interface MessageChannel {
  fun send(message: Map<String, Any>, reply: IndexedReply)
}

class KeyEventChannel(@JvmField val channel: MessageChannel)
