/*
 * Protobuf-serializable message carrying one trackId string under field number 1.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class BufferReadyPayload(
    @ProtoNumber(1) val trackId: String = ""
)
