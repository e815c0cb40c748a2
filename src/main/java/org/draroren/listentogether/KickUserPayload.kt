package org.draroren.listentogether

import kotlinx.serialization.Serializable

/**
 * Defaults let a message missing either field still decode, leaving it empty.
 */
@Serializable
data class KickUserPayload(
    @ProtoNumberImpl(1) val userId: String = "",
    @ProtoNumberImpl(2) val reason: String = ""
)
