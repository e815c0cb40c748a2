/*
 * Events from ListenTogetherConnection2: connected, disconnected with its cause, a decoded server
 * message, or Ignored for unknown types and pongs.
 */
package org.draroren.listentogether

sealed interface ListenTogetherEvent {
    data class Connected(val connectionId: String) : ListenTogetherEvent
    data class Disconnected(val isIntentional: Boolean, val reason: String?) : ListenTogetherEvent
    data class ServerMessage(val type: String, val payload: Any?) : ListenTogetherEvent
    data object Ignored : ListenTogetherEvent
}
