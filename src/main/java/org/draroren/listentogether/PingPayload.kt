package org.draroren.listentogether

import kotlinx.serialization.Serializable

/**
 * Both fields decode as zero when absent from the message.
 */
@Serializable
data class PingPayload(
    @ProtoNumberImpl(1) val clientTime: Long = 0L,
    @ProtoNumberImpl(2) val sequence: Long = 0L
)
