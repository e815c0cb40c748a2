package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** A member whose connection dropped; it stays in the room. */
@Serializable
data class UserDisconnectedPayload(
    @ProtoNumber(1) val userId: String = ""
)
