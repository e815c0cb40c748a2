/*
 * Protobuf payload holding the username for a room creation request.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class CreateRoomPayload(
    @ProtoNumber(1) val username: String = ""
)
