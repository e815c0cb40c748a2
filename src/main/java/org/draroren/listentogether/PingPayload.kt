/*
 * Protobuf message carrying a client time and a sequence number as 64-bit Longs.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Either field, when absent, decodes as 0.
 */
@Serializable
data class PingPayload(
    @ProtoNumber(1) val clientTime: Long = 0L,
    @ProtoNumber(2) val sequence: Long = 0L
)
