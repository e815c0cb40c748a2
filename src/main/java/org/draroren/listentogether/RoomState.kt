/*
 * Room snapshot carried by join_approved, with members, track, play state, position and queue;
 * every field has a default.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class RoomState(
    @ProtoNumber(1) val users: List<Participant> = emptyList(),
    @ProtoNumber(2) val currentTrack: TrackInfo? = null,
    @ProtoNumber(3) val isPlaying: Boolean = false,
    @ProtoNumber(4) val position: Long = 0L,
    @ProtoNumber(5) val queue: List<TrackInfo> = emptyList()
)
