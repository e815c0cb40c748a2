package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Sent by create_room; the server names the creator with it.
 */
@Serializable
data class CreateRoomPayload(
    @ProtoNumber(1) val username: String = ""
)
