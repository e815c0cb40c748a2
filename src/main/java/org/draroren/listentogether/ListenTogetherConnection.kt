/*
 * Connection status held in ListenTogetherState: none, connected with an id, or failed with a
 * message.
 */
package org.draroren.listentogether

sealed interface ListenTogetherConnection {
    data object Disconnected : ListenTogetherConnection
    data class Connected(val connectionId: String) : ListenTogetherConnection
    data class Error(val message: String) : ListenTogetherConnection
}
