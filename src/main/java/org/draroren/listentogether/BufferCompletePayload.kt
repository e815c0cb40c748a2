/*
 * Protobuf message with one trackId string at field 1, behind a private constructor.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class BufferCompletePayload private constructor(
    @ProtoNumber(1) val trackId: String = ""
)
