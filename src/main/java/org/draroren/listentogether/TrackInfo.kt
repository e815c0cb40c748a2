/*
 * Track identity sent on the wire; as a data class it compares by value, so equal fields mean
 * equal tracks.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class TrackInfo(
    @ProtoNumber(1) val trackId: String = "",
    @ProtoNumber(2) val title: String = "",
    @ProtoNumber(3) val artist: String = ""
)
