/*
 * Keeps one observable snapshot of a listen-together room and changes it from two directions. User
 * actions launch coroutines that send typed payloads through the connection, and a single
 * collector started by connect() passes connection events through onEvent and handleServerMessage,
 * which rebuild the state by copying it. Server replies reach the state only through that
 * collector, so connect() must run before replies to any action can show up. Request and
 * suggestion lists are edited locally right after sending, while membership, host and playback
 * changes wait for server messages. The auto-approve flags let incoming join requests and
 * suggestions be answered at once instead of queued.
 */
package org.draroren.listentogether

import com.maxrave.logger.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Listen-together session: wraps a [ListenTogetherConnection2], turns its events into a
 * [ListenTogetherState] and sends room and playback actions over it.
 */
class ListenTogetherSession(
    private val connection: ListenTogetherConnection2,
    context: CoroutineContext = Dispatchers.Default,
) : CoroutineScope {

    /**
     * SupervisorJob keeps a failing launched action from cancelling sibling actions or the event
     * collector; the given context supplies the dispatcher, Default unless overridden.
     */
    private val scopeContext = SupervisorJob() + context
    override val coroutineContext: CoroutineContext get() = scopeContext

    /**
     * update retries its lambda when another coroutine changes the value first, so every update
     * lambda here is a pure function of the previous state.
     */
    private val _state = MutableStateFlow(ListenTogetherState())
    val stateFlow: StateFlow<ListenTogetherState> = _state.asStateFlow()

    /**
     * Non-null once connect() has run; nothing in this class sets it back to null, so the
     * collector lives as long as the scope.
     */
    private var collectJob: Job? = null

    /** Join decisions the host has delegated for this session (join requests and suggestions). */
    var autoApprove: Boolean = false
    /**
     * Read when a suggestion_received message arrives; true approves the suggestion immediately,
     * so it never enters the suggestions list.
     */
    var autoApproveSuggestions: Boolean = false

    /**
     * Saved by createRoom and joinRoom because room_created carries only ids; it supplies the name
     * for the creator's own Member entry.
     */
    private var localUserName: String = ""

    /**
     * Start the listen-together connection. Only the first call subscribes to
     * [ListenTogetherConnection2.events]; repeat calls leave the existing collector in place.
     * Every call resets the status to [ListenTogetherConnection.Disconnected] and clears the error.
     */
    fun connect() {
        if (collectJob == null) {
            collectJob = launch { connection.events.collect { onEvent(it) } }
        }
        _state.update { it.copy(connection = ListenTogetherConnection.Disconnected, error = null) }
        // The state is reset before the connection is asked to open, so a Connected event caused
        // by this call lands after the Disconnected value and is not overwritten by it.
        connection.connect()
    }

    /** Disconnect and clear all session state; the event collector stays active. */
    fun reset() {
        connection.disconnect()
        // Replaces the whole state, roomCode and error included; the auto-approve flags and
        // localUserName live outside the state and keep their values.
        _state.value = ListenTogetherState()
    }

    fun clearMessage() = _state.update { it.copy(error = null) }
    fun clearError() = _state.update { it.copy(error = null) }

    // ── Session actions ──────────────────────────────────────────────────────

    fun createRoom(username: String) = launch {
        localUserName = username.trim()
        connection.send("create_room", CreateRoomPayload(localUserName))
    }

    fun joinRoom(roomCode: String, username: String) = launch {
        localUserName = username.trim()
        // Normalised once and used for both the pending marker and the payload, e.g. " abc12 "
        // becomes "ABC12".
        val code = roomCode.trim().uppercase()
        // joiningRoomCode marks a pending join; join_approved, join_rejected and non-rate-limit
        // errors clear it.
        _state.update { it.copy(joiningRoomCode = code, error = null) }
        val sent = connection.send("join_room", JoinRoomPayload(roomCode = code, username = localUserName))
        // A false send result removes the pending marker at once, since no server reply will come
        // to clear it.
        if (!sent) _state.update { it.copy(joiningRoomCode = null, error = "Not connected") }
    }

    fun leaveRoom() = launch {
        // The local clear below runs whatever send returned; isPlaying, position, queue,
        // selfUserId, error and the connection status keep their values.
        connection.send("leave_room", LeaveRoomPayload())
        // Clear room state locally; the connection stays open — reset() drops it.
        _state.update {
            it.copy(
                roomCode = null, isHost = false, members = emptyList(),
                joinRequests = emptyList(), suggestions = emptyList(),
                currentTrack = null, waitingFor = emptyList(),
            )
        }
    }

    fun approveJoin(userId: String) = launch {
        connection.send("approve_join", ApproveJoinPayload(userId))
        // The request is dropped from the list whether or not the send worked; when approveJoin is
        // called from the autoApprove path the request was never queued, so the filter removes
        // nothing.
        _state.update { it.copy(joinRequests = it.joinRequests.filter { r -> r.userId != userId }) }
    }

    fun rejectJoin(userId: String) = launch {
        connection.send("reject_join", RejectJoinPayload(userId))
        _state.update { it.copy(joinRequests = it.joinRequests.filter { r -> r.userId != userId }) }
    }

    fun approveSuggestion(suggestionId: String) = launch {
        connection.send("approve_suggestion", ApproveSuggestionPayload(suggestionId))
        // Removed locally right after sending, like rejected suggestions; on the auto-approve path
        // the suggestion was never queued.
        removeSuggestion(suggestionId)
    }

    fun rejectSuggestion(suggestionId: String) = launch {
        connection.send("reject_suggestion", RejectSuggestionPayload(suggestionId))
        removeSuggestion(suggestionId)
    }

    /**
     * No local change; the member list changes only when later server messages arrive.
     */
    fun kickUser(userId: String) = launch { connection.send("kick_user", KickUserPayload(userId)) }

    /**
     * isHost flags change only when a host_changed message arrives.
     */
    fun transferHost(newHostId: String) = launch { connection.send("transfer_host", TransferHostPayload(newHostId)) }

    fun sendPlaybackAction(
        action: String,
        trackId: String,
        position: Long,
        trackInfo: TrackInfo? = null,
        queue: List<TrackInfo> = emptyList(),
        queueTitle: String = "",
    ) = launch {
        // Stamps the action with connection.serverTime, or 0 when that is null, and receivers
        // store it as lastActionServerTime.
        connection.send(
            "playback_action",
            PlaybackActionPayload(
                action = action, trackId = trackId, position = position,
                trackInfo = trackInfo, queue = queue, queueTitle = queueTitle,
                capturedAtServerTime = connection.serverTime ?: 0L,
            ),
        )
    }

    fun syncQueue(queue: List<TrackInfo>, queueTitle: String) = launch {
        // Receivers treat sync_queue specially: position and lastActionServerTime keep their
        // previous values, so a queue sync never moves the playback position.
        connection.send(
            "playback_action",
            PlaybackActionPayload(
                action = "sync_queue", queue = queue, queueTitle = queueTitle,
                capturedAtServerTime = connection.serverTime ?: 0L,
            ),
        )
    }

    /** Position adjusted for the time passed since the last playback action. */
    fun adjustedPosition(position: Long, playing: Boolean): Long = connection.adjustPosition(
        position = position,
        capturedAtServerTime = _state.value.lastActionServerTime,
        playing = playing,
    )

    /**
     * Sends no payload; the message type alone is the request.
     */
    fun requestSync() = launch { connection.send("request_sync", null) }

    /**
     * Goes with the buffer_wait and buffer_complete messages handled below, which track which
     * members are still buffering.
     */
    fun bufferReady(trackId: String) = launch { connection.send("buffer_ready", BufferReadyPayload(trackId)) }

    /**
     * Shared by the approve and reject paths; an id not in the list leaves it unchanged.
     */
    private fun removeSuggestion(suggestionId: String) = _state.update {
        it.copy(suggestions = it.suggestions.filter { s -> s.suggestionId != suggestionId })
    }

    // ── Event dispatch ───────────────────────────────────────────────────────

    private fun onEvent(event: ListenTogetherEvent) {
        when (event) {
            is ListenTogetherEvent.Connected ->
                _state.update { it.copy(connection = ListenTogetherConnection.Connected(event.connectionId)) }
            is ListenTogetherEvent.Disconnected -> {
                if (event.isIntentional) {
                    // Keep room state; only the connection status changes.
                    _state.update { it.copy(connection = ListenTogetherConnection.Disconnected) }
                } else {
                    // Drop all room state and surface the error.
                    _state.value = ListenTogetherState(
                        connection = ListenTogetherConnection.Error(event.reason ?: "Disconnected"),
                    )
                }
            }
            is ListenTogetherEvent.ServerMessage -> handleServerMessage(event.type, event.payload)
            // Ignored events leave the state untouched.
            ListenTogetherEvent.Ignored -> Unit
        }
    }

    /**
     * Payloads arrive untyped; each branch casts with as? and returns on a mismatch, so a wrongly
     * typed payload changes nothing, and an unknown type matches no branch.
     */
    private fun handleServerMessage(type: String, payload: Any?) {
        when (type) {
            "room_created" -> {
                // The creator becomes the only member and the host, named with localUserName
                // because the payload carries no username.
                val p = payload as? RoomCreatedPayload ?: return
                _state.update {
                    it.copy(
                        roomCode = p.roomCode,
                        selfUserId = p.userId,
                        isHost = true,
                        members = listOf(Member(userId = p.userId, username = localUserName, isHost = true, isConnected = true)),
                    )
                }
            }

            "join_approved" -> {
                val p = payload as? JoinApprovedPayload ?: return
                // Request a fresh playback snapshot for the newly joined member.
                launch { connection.send("request_sync", null) }
                _state.update { s ->
                    val users = p.state?.users ?: emptyList()
                    s.copy(
                        roomCode = p.roomCode,
                        selfUserId = p.userId,
                        isHost = false,
                        members = users.map(ParticipantMapper::toMember),
                        currentTrack = p.state?.currentTrack,
                        isPlaying = p.state?.isPlaying ?: false,
                        position = p.state?.position ?: 0L,
                        queue = p.state?.queue ?: emptyList(),
                        joiningRoomCode = null,
                    )
                }
            }

            "join_rejected" -> {
                // A missing or blank reason falls back to the default text, e.g. a reason of "   "
                // shows "The host declined".
                val reason = (payload as? JoinRejectedPayload)?.reason?.takeIf { it.isNotBlank() }
                    ?: "The host declined"
                _state.update { it.copy(joiningRoomCode = null, error = reason) }
            }

            // Server errors other than rate limiting end a pending join and surface the message.
            "error" -> {
                val p = payload as? ErrorPayload ?: return
                // rate_limited errors are dropped with no log and no state change.
                if (p.code != "rate_limited") {
                    Logger.e("ListenTogetherSession", "Server error ${p.code}: ${p.message}")
                    // A blank message falls back to the error code, so an empty message with code
                    // X shows X.
                    _state.update { it.copy(joiningRoomCode = null, error = p.message.ifBlank { p.code }) }
                }
            }

            "user_joined" -> {
                val p = payload as? UserJoinedPayload ?: return
                // A userId already listed is ignored, so a repeated join adds no duplicate; new
                // members never start as host.
                _state.update { s ->
                    if (s.members.any { it.userId == p.userId }) s
                    else s.copy(members = s.members + Member(userId = p.userId, username = p.username, isHost = false, isConnected = true))
                }
            }

            "user_left" -> {
                val p = payload as? UserLeftPayload ?: return
                _state.update { it.copy(members = it.members.filter { m -> m.userId != p.userId }) }
            }

            "user_disconnected" -> {
                val p = payload as? UserDisconnectedPayload ?: return
                _state.update {
                    // The member stays listed but is marked offline; user_reconnected sets it back
                    // and user_left removes it.
                    it.copy(members = it.members.map { m -> if (m.userId == p.userId) m.copy(isConnected = false) else m })
                }
            }

            "user_reconnected" -> {
                val p = payload as? UserReconnectedPayload ?: return
                _state.update {
                    it.copy(members = it.members.map { m -> if (m.userId == p.userId) m.copy(isConnected = true) else m })
                }
            }

            "host_changed" -> {
                val p = payload as? HostChangedPayload ?: return
                _state.update { s ->
                    val newHost = p.newHostId
                    s.copy(
                        isHost = newHost == s.selfUserId,
                        members = s.members.map { it.copy(isHost = it.userId == newHost) },
                    )
                }
            }

            "join_request" -> {
                val p = payload as? JoinRequestPayload ?: return
                // With autoApprove on, approveJoin launches the approval send at once and the
                // request never appears in joinRequests.
                if (autoApprove) {
                    approveJoin(p.userId)
                } else {
                    _state.update { s ->
                        if (s.joinRequests.any { it.userId == p.userId }) s
                        else s.copy(joinRequests = s.joinRequests + JoinRequest(userId = p.userId, username = p.username))
                    }
                }
            }

            "suggestion_received" -> {
                val p = payload as? SuggestionReceivedPayload ?: return
                // A suggestion without trackInfo is dropped before the auto-approve check, so it
                // is neither approved nor queued.
                val info = p.trackInfo ?: return
                if (autoApproveSuggestions) {
                    approveSuggestion(p.suggestionId)
                } else {
                    _state.update { s ->
                        if (s.suggestions.any { it.suggestionId == p.suggestionId }) s
                        else s.copy(
                            suggestions = s.suggestions +
                                Suggestion(suggestionId = p.suggestionId, fromUsername = p.fromUsername, trackInfo = info),
                        )
                    }
                }
            }

            // Full room playback state; an empty queue keeps the current one.
            "sync_state" -> {
                val p = payload as? SyncStatePayload ?: return
                // Unlike playback_action, this branch leaves lastActionServerTime alone, so
                // adjustedPosition still measures from the last playback action.
                _state.update { s ->
                    s.copy(
                        currentTrack = p.currentTrack,
                        isPlaying = p.isPlaying,
                        position = p.position,
                        queue = p.queue.ifEmpty { s.queue },
                    )
                }
            }

            // Both carry a PlaybackActionPayload.
            "sync_playback", "playback_action" -> {
                val p = payload as? PlaybackActionPayload ?: return
                _state.update { s ->
                    s.copy(
                        currentTrack = p.trackInfo ?: s.currentTrack,
                        isPlaying = when (p.action) {
                            "play" -> true
                            "pause" -> false
                            else -> s.isPlaying
                        },
                        position = if (p.action == "sync_queue") s.position else p.position,
                        queue = p.queue.ifEmpty { s.queue },
                        lastActionServerTime = if (p.action == "sync_queue") s.lastActionServerTime else p.capturedAtServerTime,
                    )
                }
            }

            "buffer_wait" -> {
                val p = payload as? BufferWaitPayload ?: return
                _state.update { s ->
                    s.copy(
                        members = s.members.map { it.copy(isBuffering = it.userId in p.waitingFor) },
                        waitingFor = p.waitingFor,
                    )
                }
            }

            "buffer_complete" -> _state.update { s ->
                s.copy(members = s.members.map { it.copy(isBuffering = false) }, waitingFor = emptyList())
            }

            "kicked" -> {
                // Only a null reason or a payload that is not a KickedPayload uses the default
                // text.
                val reason = (payload as? KickedPayload)?.reason ?: "Removed from the room"
                // The whole state is replaced, keeping only the connection status, so room,
                // members, playback and pending lists all reset while the error shows the reason.
                _state.value = ListenTogetherState(
                    connection = _state.value.connection,
                    error = reason,
                )
            }
        }
    }
}
