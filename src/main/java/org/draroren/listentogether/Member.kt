package org.draroren.listentogether

/**
 * A room member as the session lists it.
 */
data class Member(
    val userId: String,
    val username: String,
    val isHost: Boolean,
    val isConnected: Boolean,
    val isBuffering: Boolean = false,
)
