package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** A blank reason means the host gave none. */
@Serializable
data class JoinRejectedPayload(
    @ProtoNumber(1) val reason: String = ""
)
