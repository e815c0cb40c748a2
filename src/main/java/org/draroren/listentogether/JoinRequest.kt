/*
 * A pending request to join, as held in the state's joinRequests list.
 */
package org.draroren.listentogether

data class JoinRequest(val userId: String, val username: String)
