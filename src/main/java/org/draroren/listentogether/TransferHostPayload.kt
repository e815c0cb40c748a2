/*
 * Protobuf payload naming the member who should become host.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class TransferHostPayload(
    @ProtoNumber(1) val newHostId: String = ""
)
