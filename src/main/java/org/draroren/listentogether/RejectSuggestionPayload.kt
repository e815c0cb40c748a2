/*
 * Protobuf payload naming, by id, the suggestion to decline.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class RejectSuggestionPayload(
    @ProtoNumber(1) val suggestionId: String = ""
)
