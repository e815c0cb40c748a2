// Stand-in for the listen-together server, which can't be had here: a Ktor WebSocket server on localhost
// keeping rooms in memory, with the library's payload classes; prints a line per message received.
package org.draroren.listentogether.stub

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readBytes
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import org.draroren.listentogether.*

private class User(val id: String, val username: String, var socket: WebSocketSession?) {
    suspend fun send(frame: ByteArray) { runCatching { socket?.send(Frame.Binary(true, frame)) } }
    suspend fun send(type: String, payload: Any?) = send(envelopeBytes(type, payload))
}

private class Room(val code: String, var host: User) {
    val users = mutableListOf(host)
    val pending = mutableMapOf<String, User>()
    val suggestions = mutableMapOf<String, TrackInfo>()
    var waiting = listOf<String>()
    var track: TrackInfo? = null
    var isPlaying = false
    var position = 0L
    var queue = listOf<TrackInfo>()

    fun state() = RoomState(users.map { Participant(it.id, it.username, it === host, it.socket != null) }, track, isPlaying, position, queue)
    suspend fun sendAll(frame: ByteArray, except: User? = null) = users.filter { it !== except }.forEach { it.send(frame) }
    suspend fun sendAll(type: String, payload: Any?, except: User? = null) = sendAll(envelopeBytes(type, payload), except)

    suspend fun remove(user: User) {
        users -= user
        sendAll("user_left", UserLeftPayload(user.id))
    }
}

private val rooms = mutableMapOf<String, Room>()
private val lock = Mutex()

private inline fun <reified T> Envelope.body(): T = ProtoBuf.decodeFromByteArray(payload)

private fun find(socket: WebSocketSession) =
    rooms.values.firstNotNullOfOrNull { room -> room.users.find { it.socket === socket }?.let { room to it } }

fun startStandInServer(port: Int, wait: Boolean = false) = embeddedServer(CIO, port = port, host = "localhost") {
    install(WebSockets)
    routing {
        webSocket("/") {
            val id = UUID.randomUUID().toString()
            send(Frame.Binary(true, envelopeBytes("connected", ConnectedPayload(id))))
            try {
                for (frame in incoming) {
                    if (frame !is Frame.Binary) continue
                    val receivedAt = System.currentTimeMillis()
                    val raw = frame.readBytes()
                    val envelope = ProtoBuf.decodeFromByteArray<Envelope>(raw)
                    println("$id ${envelope.type}")
                    lock.withLock { handle(id, envelope, raw, receivedAt) }
                }
            } finally {
                // A socket closed without leave_room: the member stays, disconnected.
                withContext(NonCancellable) {
                    lock.withLock {
                        val (room, user) = find(this@webSocket) ?: return@withLock
                        user.socket = null
                        room.sendAll("user_disconnected", UserDisconnectedPayload(user.id))
                    }
                }
            }
        }
    }
}.start(wait)

private suspend fun WebSocketSession.handle(id: String, envelope: Envelope, raw: ByteArray, receivedAt: Long) {
    val self = User(id, "", this)
    when (envelope.type) {
        "ping" -> {
            val ping = envelope.body<PingPayload>()
            return self.send("pong", PongPayload(ping.clientTime, receivedAt, System.currentTimeMillis()))
        }
        "create_room" -> {
            val code = generateSequence { (1..6).map { (('A'..'Z') + ('0'..'9')).random() }.joinToString("") }.first { it !in rooms }
            rooms[code] = Room(code, User(id, envelope.body<CreateRoomPayload>().username, this))
            return self.send("room_created", RoomCreatedPayload(code, id))
        }
        "join_room" -> {
            val p = envelope.body<JoinRoomPayload>()
            val room = rooms[p.roomCode] ?: return self.send("error", ErrorPayload("room_not_found", "Room not found"))
            val back = room.users.find { it.socket == null && it.username == p.username }
            if (back == null) {
                room.pending[id] = User(id, p.username, this)
                return room.host.send("join_request", JoinRequestPayload(id, p.username))
            }
            back.socket = this
            back.send("join_approved", JoinApprovedPayload(room.code, back.id, room.state()))
            return room.sendAll("user_reconnected", UserReconnectedPayload(back.id), except = back)
        }
    }
    val (room, me) = find(this) ?: return
    when (envelope.type) {
        "approve_join" -> {
            val joiner = room.pending.remove(envelope.body<ApproveJoinPayload>().userId) ?: return
            room.users += joiner
            joiner.send("join_approved", JoinApprovedPayload(room.code, joiner.id, room.state()))
            room.sendAll("user_joined", UserJoinedPayload(joiner.id, joiner.username), except = joiner)
        }
        "reject_join" -> room.pending.remove(envelope.body<RejectJoinPayload>().userId)?.send("join_rejected", null)
        "leave_room" -> {
            room.remove(me)
            if (room.users.isEmpty()) rooms -= room.code
            else if (me === room.host) {
                room.host = room.users.first()
                room.sendAll("host_changed", HostChangedPayload(room.host.id))
            }
        }
        "kick_user" -> {
            val p = envelope.body<KickUserPayload>()
            val target = room.users.find { it.id == p.userId } ?: return
            target.send("kicked", KickedPayload(p.reason))
            room.remove(target)
        }
        "transfer_host" -> {
            room.host = room.users.find { it.id == envelope.body<TransferHostPayload>().newHostId } ?: return
            room.sendAll("host_changed", HostChangedPayload(room.host.id))
        }
        "playback_action" -> {
            val p = envelope.body<PlaybackActionPayload>()
            val newTrack = p.trackInfo != null && p.trackInfo.trackId != room.track?.trackId
            room.track = p.trackInfo ?: room.track
            room.isPlaying = when (p.action) {
                "play" -> true
                "pause" -> false
                else -> room.isPlaying
            }
            if (p.action != "sync_queue") room.position = p.position
            room.queue = p.queue.ifEmpty { room.queue }
            room.sendAll(raw, except = me)
            if (newTrack) {
                room.waiting = room.users.filter { it.socket != null }.map { it.id }
                room.sendAll("buffer_wait", BufferWaitPayload(room.waiting))
            }
        }
        "buffer_ready" -> {
            room.waiting -= me.id
            // BufferCompletePayload can't be built here; BufferReadyPayload has the same tag 1.
            if (room.waiting.isEmpty()) room.sendAll("buffer_complete", BufferReadyPayload(envelope.body<BufferReadyPayload>().trackId))
            else room.sendAll("buffer_wait", BufferWaitPayload(room.waiting))
        }
        "request_sync" -> me.send("sync_state", SyncStatePayload(room.track, room.isPlaying, room.position, room.queue))
        "suggest_track" -> {
            val suggestionId = UUID.randomUUID().toString()
            val track = envelope.body<TrackInfo>()
            room.suggestions[suggestionId] = track
            room.host.send("suggestion_received", SuggestionReceivedPayload(suggestionId, me.username, track))
        }
        "approve_suggestion" -> {
            room.queue += room.suggestions.remove(envelope.body<ApproveSuggestionPayload>().suggestionId) ?: return
            room.sendAll("playback_action", PlaybackActionPayload(action = "sync_queue", queue = room.queue))
        }
        "reject_suggestion" -> room.suggestions.remove(envelope.body<RejectSuggestionPayload>().suggestionId)
    }
}

fun main(args: Array<String>) {
    startStandInServer(args[0].toInt(), wait = true)
}
