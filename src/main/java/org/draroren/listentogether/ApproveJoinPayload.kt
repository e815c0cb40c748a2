/*
 * Protobuf-serializable message carrying one userId string under field number 1.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class ApproveJoinPayload(
    @ProtoNumber(1) val userId: String = ""
)
