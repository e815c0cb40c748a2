/*
 * Payload of sync_state: the room's track, play flag, position and queue, with no capture time,
 * unlike PlaybackActionPayload.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
data class SyncStatePayload(
    @ProtoNumber(1) val currentTrack: TrackInfo? = null,
    @ProtoNumber(2) val isPlaying: Boolean = false,
    @ProtoNumber(3) val position: Long = 0L,
    @ProtoNumber(4) val queue: List<TrackInfo> = emptyList()
)
