/*
 * Protobuf payload naming the user whose join request is declined.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class RejectJoinPayload(
    @ProtoNumber(1) val userId: String = ""
)
