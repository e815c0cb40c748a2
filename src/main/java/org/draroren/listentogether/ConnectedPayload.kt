/*
 * Payload of the connected message, which becomes ListenTogetherEvent.Connected with this id.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class ConnectedPayload(
    @ProtoNumber(1) val connectionId: String = ""
)
