package org.draroren.listentogether

/**
 * A join request waiting for the host.
 */
data class JoinRequest(val userId: String, val username: String)
