/*
 * Holds one event: its scheme, value, duration in milliseconds, id and raw data bytes.
 */
package events

class EventMessage(
    @JvmField val scheme: String,
    @JvmField val value: String,
    @JvmField val durationMs: Long,
    @JvmField val id: Long,
    @JvmField val data: ByteArray)
