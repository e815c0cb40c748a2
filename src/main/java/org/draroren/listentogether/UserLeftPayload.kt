/*
 * Payload of user_left, naming the member no longer in the room.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class UserLeftPayload(
    @ProtoNumber(1) val userId: String = ""
)
