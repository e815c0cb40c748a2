/*
 * End-to-end tests of ListenTogetherSession against the in-process server from startStandInServer,
 * with one real ListenTogetherConnection2 per session. session() returns a session once it is
 * connected or has failed, and room() sets up a host with an approved guest. Every check waits on
 * stateFlow with a 10-second timeout rather than sleeping, so an unmet expectation shows as a
 * timeout. connections records each connection in creation order, so in a room() pair the host is
 * index 0 and the guest is index 1.
 */
package org.draroren.listentogether

import java.net.ServerSocket
import kotlin.test.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.draroren.listentogether.stub.startStandInServer

class ListenTogetherSessionTest {
    /**
     * Port 0 lets the system pick a free port; the next line reads back the port actually bound.
     */
    private val server = startStandInServer(0)
    /**
     * runBlocking because resolvedConnectors suspends and a property initializer cannot.
     */
    private val url = "ws://localhost:${runBlocking { server.engine.resolvedConnectors().first().port }}/"
    private val connections = mutableListOf<ListenTogetherConnection2>()
    private val one = TrackInfo("t1", "One", "A")
    private val two = TrackInfo("t2", "Two", "B")

    @AfterTest
    fun stop() = server.stop(0, 0)

    /**
     * Waits until the connection is no longer Disconnected, which covers Error too, so a refused
     * port still returns.
     */
    private fun session(serverUrl: String = url) =
        ListenTogetherSession(ListenTogetherConnection2(serverUrl).also { connections += it }).apply {
            connect()
            await { it.connection != ListenTogetherConnection.Disconnected }
        }

    /**
     * Returns the first matching snapshot, so callers read the fields of that state rather than of
     * a later one.
     */
    private fun ListenTogetherSession.await(check: (ListenTogetherState) -> Boolean) =
        runBlocking { withTimeout(10_000) { stateFlow.first(check) } }

    /**
     * Polls every 10 ms for conditions outside stateFlow, such as serverTime.
     */
    private fun waitFor(check: () -> Boolean) = runBlocking { withTimeout(10_000) { while (!check()) delay(10) } }

    /**
     * Throws NullPointerException while selfUserId is still null.
     */
    private val ListenTogetherSession.id get() = stateFlow.value.selfUserId!!

    /** A host's room and, unless [withGuest] is false, a guest asked in with a padded lower-case code and let in. */
    private fun room(withGuest: Boolean = true): List<ListenTogetherSession> {
        // The padded name comes back as "host" in the members list, which the creation test
        // checks.
        val host = session().apply { createRoom(" host ") }
        val code = host.await { it.roomCode != null }.roomCode!!
        if (!withGuest) return listOf(host)
        // The code is padded and lower-cased; the joiningRoomCode check below expects the server's
        // upper-case form.
        val guest = session().apply { joinRoom(" ${code.lowercase()} ", "guest") }
        // single() also asserts that exactly one request is pending.
        val request = host.await { it.joinRequests.isNotEmpty() }.joinRequests.single()
        assertEquals(code, guest.stateFlow.value.joiningRoomCode)
        host.approveJoin(request.userId)
        // Both sides are awaited: the guest learns of the room from join_approved, the host from
        // user_joined.
        guest.await { it.roomCode == code }
        host.await { it.members.size == 2 }
        return listOf(host, guest)
    }

    @Test
    fun connectResetAndAServerThatIsGone() {
        val (host) = room(withGuest = false)
        // Stopping the server under a live session must turn the connection into Error and drop
        // the room.
        server.stop(0, 0)
        assertNull(host.await { it.connection is ListenTogetherConnection.Error }.roomCode)
        host.reset()
        assertEquals(ListenTogetherState(), host.stateFlow.value)
        // Binding and releasing an ephemeral port yields one with nothing listening, so the
        // connect attempt fails.
        val port = ServerSocket(0).use { it.localPort }
        assertIs<ListenTogetherConnection.Error>(session("ws://localhost:$port/").stateFlow.value.connection)
    }

    @Test
    fun createRoomMakesTheCreatorTheOnlyMemberAndHost() {
        val state = room(withGuest = false)[0].stateFlow.value
        // Six characters drawn from A–Z and 0–9, as the server generates them.
        assertTrue(state.roomCode!!.matches(Regex("[A-Z0-9]{6}")) && state.isHost)
        assertEquals(listOf(Member(state.selfUserId!!, "host", isHost = true, isConnected = true)), state.members)
    }

    @Test
    fun approvedJoinFillsTheRoomOnBothSides() {
        val (host, guest) = room()
        val state = guest.stateFlow.value
        // Order follows the server's member list: host first, then the joined guest.
        assertEquals(listOf("host" to true, "guest" to false), state.members.map { it.username to it.isHost })
        assertEquals(host.stateFlow.value.members, state.members)
        assertNull(state.joiningRoomCode)
    }

    @Test
    fun joinFailsWithTheServersMessageOrWhenNotConnected() {
        // "nope" names no room, so the server answers with an error whose message is expected in
        // state.error.
        val guest = session().apply { joinRoom("nope", "guest") }
        assertEquals(null to "Room not found", guest.await { it.error != null }.let { it.joiningRoomCode to it.error })
        guest.clearMessage()
        assertNull(guest.stateFlow.value.error)
        // This session never connected, so the join is expected to fail with "Not connected".
        val offline = ListenTogetherSession(ListenTogetherConnection2(url)).apply { joinRoom("abc", "x") }
        assertEquals("Not connected", offline.await { it.error != null }.error)
    }

    @Test
    fun hostRejectsOrAutoApprovesJoinRequests() {
        val (host) = room(withGuest = false)
        val code = host.stateFlow.value.roomCode!!
        val guest = session().apply { joinRoom(code, "guest") }
        // join_rejected carries no body, and the guest is expected to show a fallback reason.
        host.rejectJoin(host.await { it.joinRequests.isNotEmpty() }.joinRequests.single().userId)
        assertEquals("The host declined", guest.await { it.error != null }.error)
        host.await { it.joinRequests.isEmpty() }
        guest.clearError()
        assertNull(guest.stateFlow.value.error)
        // With autoApprove on, the host is expected to answer the next join_request itself, so its
        // request list stays empty.
        host.autoApprove = true
        guest.joinRoom(code, "guest")
        guest.await { it.roomCode == code }
        assertTrue(host.stateFlow.value.joinRequests.isEmpty())
    }

    @Test
    fun hostApprovesRejectsOrAutoApprovesSuggestions() {
        val (host, guest) = room()
        // connections[1] is the guest's connection; suggest_track goes out raw with a bare
        // TrackInfo as its payload.
        fun suggest(track: TrackInfo) = runBlocking { assertTrue(connections[1].send("suggest_track", track)) }
        suggest(one)
        val suggestion = host.await { it.suggestions.isNotEmpty() }.suggestions.single()
        assertEquals("guest" to one, suggestion.fromUsername to suggestion.trackInfo)
        host.approveSuggestion(suggestion.suggestionId)
        // The server appends the approved track to the room queue and broadcasts the queue as a
        // sync_queue playback_action.
        guest.await { it.queue == listOf(one) }
        host.await { it.suggestions.isEmpty() }
        // A different trackId keeps the rejected track unequal to the queued one.
        suggest(one.copy(trackId = "rejected"))
        host.rejectSuggestion(host.await { it.suggestions.isNotEmpty() }.suggestions.single().suggestionId)
        host.await { it.suggestions.isEmpty() }
        host.autoApproveSuggestions = true
        suggest(two)
        // With auto-approve, two is queued after one, and the rejected track never appears.
        assertEquals(listOf(one, two), guest.await { it.queue.size == 2 }.queue)
    }

    @Test
    fun leavingHostHandsTheRoomOn() {
        val (host, guest) = room()
        host.leaveRoom()
        // The leaving host's state drops the room along with its members.
        assertEquals(emptyList(), host.await { it.roomCode == null }.members)
        // The server sends user_left and then host_changed naming the first remaining member, so
        // the guest becomes host.
        assertEquals(listOf(Member(guest.id, "guest", isHost = true, isConnected = true)), guest.await { it.isHost }.members)
    }

    @Test
    fun kickedMemberIsWipedWithTheDefaultReason() {
        val (host, guest) = room()
        host.kickUser(guest.id)
        val kicked = guest.await { it.error != null }
        // Apart from its connection and error, the kicked guest's state must equal the defaults,
        // with the kick's fallback message.
        assertEquals(ListenTogetherState(kicked.connection, error = "Removed from the room"), kicked)
        assertIs<ListenTogetherConnection.Connected>(kicked.connection)
        host.await { it.members.size == 1 }
    }

    @Test
    fun transferHostReachesEveryMember() {
        val (host, guest) = room()
        host.transferHost(guest.id)
        // Each side must consider itself host exactly when it is the guest, and the only host in
        // members must be the guest.
        for (member in listOf(host, guest)) member.await { s -> s.isHost == (member === guest) && s.members.single { it.isHost }.userId == guest.id }
    }

    @Test
    fun playbackQueueAndAdjustedPositionReachTheOthers() {
        val (host, guest) = room()
        // Waits until both connections have a clock estimate, so the adjustments below use server
        // time.
        waitFor { connections.all { it.serverTime != null } }
        host.sendPlaybackAction("play", "t1", 5_000, one, listOf(one))
        val playing = guest.await { it.isPlaying }
        assertEquals(listOf(one, 5_000L, listOf(one)), listOf(playing.currentTrack, playing.position, playing.queue))
        // The server relays the host's playback_action bytes unchanged, so this value is the
        // host's own capture time on the server clock.
        assertTrue(playing.lastActionServerTime!! > 0)
        // When not playing, no time is added.
        assertEquals(5_000L, guest.adjustedPosition(5_000, playing = false))
        // While playing, the position grows with server time since the action; the loop waits
        // until 200 ms have passed.
        waitFor { guest.adjustedPosition(5_000, playing = true) >= 5_200 }
        // sync_queue changes only the queue, so play state, position and capture time must stay as
        // they were.
        host.syncQueue(listOf(one, two), "Mix")
        assertEquals(Triple(true, 5_000L, playing.lastActionServerTime), guest.await { it.queue.size == 2 }.let { Triple(it.isPlaying, it.position, it.lastActionServerTime) })
        // A pause without track info must keep the current track.
        host.sendPlaybackAction("pause", "t1", 6_000)
        guest.await { !it.isPlaying && it.position == 6_000L && it.currentTrack == one }
    }

    @Test
    fun requestSyncSendsTheRoomsPlaybackToTheSender() {
        val (host) = room(withGuest = false)
        // A new track puts even a lone host on buffer_wait, which the next line waits for.
        host.sendPlaybackAction("play", "t1", 5_000, one)
        host.await { it.waitingFor.isNotEmpty() }
        // The server answers request_sync with its stored track, play flag, position and queue.
        host.requestSync()
        assertEquals(Triple(one, true, 5_000L), host.await { it.currentTrack != null }.let { Triple(it.currentTrack, it.isPlaying, it.position) })
    }

    @Test
    fun bufferingWaitsForEveryMemberUntilAllAreReady() {
        val (host, guest) = room()
        host.sendPlaybackAction("play", "t1", 0, one)
        // A new track puts every connected member into waitingFor, and each is expected to be
        // marked buffering.
        assertTrue(guest.await { it.waitingFor.size == 2 }.members.all { it.isBuffering })
        host.bufferReady("t1")
        // After the host reports ready, only the guest is still awaited.
        assertEquals(listOf(guest.id), guest.await { it.waitingFor.size == 1 }.members.filter { it.isBuffering }.map { it.userId })
        guest.bufferReady("t1")
        // The last ready member empties waitingFor and clears every buffering flag.
        assertTrue(guest.await { it.waitingFor.isEmpty() }.members.none { it.isBuffering })
    }

    @Test
    fun droppedMemberStaysAndComesBackUnderItsName() {
        val (host, guest) = room()
        val code = host.stateFlow.value.roomCode
        val guestId = guest.id
        // reset drops the socket without sending leave_room, so the server keeps the guest as a
        // disconnected member.
        guest.reset()
        host.await { s -> s.members.any { !it.isConnected } }
        guest.connect()
        guest.await { it.connection != ListenTogetherConnection.Disconnected }
        // Rejoining under the same name matches that disconnected member, so no approval is needed
        // and the old user id returns.
        guest.joinRoom(code!!, "guest")
        assertEquals(guestId, guest.await { it.roomCode == code }.selfUserId)
        host.await { s -> s.members.all { it.isConnected } }
    }
}
