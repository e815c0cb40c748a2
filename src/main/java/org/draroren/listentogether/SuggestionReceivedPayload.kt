/*
 * Payload of suggestion_received: the id used to approve or reject, the suggester's name, and a
 * nullable track.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class SuggestionReceivedPayload(
    @ProtoNumber(1) val suggestionId: String = "",
    @ProtoNumber(2) val fromUsername: String = "",
    @ProtoNumber(3) val trackInfo: TrackInfo? = null
)
