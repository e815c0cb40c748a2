package org.draroren.listentogether

/**
 * Connection status as the session shows it.
 */
sealed interface ListenTogetherConnection {
    data object Disconnected : ListenTogetherConnection
    data class Connected(val connectionId: String) : ListenTogetherConnection
    data class Error(val message: String) : ListenTogetherConnection
}
