/*
 * A room member in session state; isBuffering marks members still being waited for.
 */
package org.draroren.listentogether

data class Member(
    val userId: String,
    val username: String,
    val isHost: Boolean,
    val isConnected: Boolean,
    val isBuffering: Boolean = false,
)
