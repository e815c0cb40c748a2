package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * First message on a new connection.
 */
@Serializable
data class ConnectedPayload(
    @ProtoNumber(1) val connectionId: String = ""
)
