/*
 * Immutable snapshot of one session's view, exposed through stateFlow. The defaults describe a
 * user who is outside any room and not connected, and the tests expect reset to restore exactly
 * ListenTogetherState(). joiningRoomCode is expected to hold the room code while a join waits for
 * the host.
 */
package org.draroren.listentogether

data class ListenTogetherState(
    val connection: ListenTogetherConnection = ListenTogetherConnection.Disconnected,
    val roomCode: String? = null,
    val selfUserId: String? = null,
    val isHost: Boolean = false,
    val members: List<Member> = emptyList(),
    val joinRequests: List<JoinRequest> = emptyList(),
    val suggestions: List<Suggestion> = emptyList(),
    val currentTrack: TrackInfo? = null,
    val isPlaying: Boolean = false,
    val position: Long = 0L,
    val queue: List<TrackInfo> = emptyList(),
    val waitingFor: List<String> = emptyList(),
    val lastActionServerTime: Long? = null,
    val joiningRoomCode: String? = null,
    val error: String? = null,
)
