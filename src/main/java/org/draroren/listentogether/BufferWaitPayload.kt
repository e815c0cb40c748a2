/*
 * Protobuf payload of the buffer_wait message, listing those still buffering.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class BufferWaitPayload(
    @ProtoNumber(1) val waitingFor: List<String> = emptyList()
)
