package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * The suggestion the host turns down.
 */
@Serializable
data class RejectSuggestionPayload(
    @ProtoNumber(1) val suggestionId: String = ""
)
