package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * The members still loading the current track.
 */
@Serializable
data class BufferWaitPayload(
    @ProtoNumber(1) val waitingFor: List<String> = emptyList()
)
