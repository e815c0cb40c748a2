package org.draroren.listentogether

import kotlinx.serialization.Serializable

/**
 * Empty default keeps decoding working when no reason was sent.
 */
@Serializable
data class KickedPayload(
    @ProtoNumberImpl(1) val reason: String = ""
)
