/*
 * Protobuf-serializable message holding a single suggestionId string, encoded as field number 1.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class ApproveSuggestionPayload(
    @ProtoNumber(1) val suggestionId: String = ""
)
