/*
 * Client side of the wire protocol. connect opens one WebSocket on a background scope and decodes
 * each binary frame into a ListenTogetherEvent. Each event is queued on an unbounded channel that
 * the events flow drains, while a child coroutine pings every 5 seconds. Pong replies never reach
 * events; instead they feed the ClockOffsetEstimator that serverTime and adjustPosition read. send
 * writes through whichever socket is current, so it returns false before a socket opens or after
 * it is cleared. When the socket loop ends it queues an unintentional Disconnected event, while
 * disconnect cancels the loop and queues an intentional one itself.
 */
package org.draroren.listentogether

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.protobuf.ProtoBuf
import kotlinx.serialization.serializer

/** Payload class of each server message type; any other type is ignored. */
private val incomingTypes: Map<String, KSerializer<*>> = mapOf(
    "connected" to ConnectedPayload.serializer(),
    "pong" to PongPayload.serializer(),
    "room_created" to RoomCreatedPayload.serializer(),
    "join_request" to JoinRequestPayload.serializer(),
    "join_approved" to JoinApprovedPayload.serializer(),
    "join_rejected" to JoinRejectedPayload.serializer(),
    "error" to ErrorPayload.serializer(),
    "user_joined" to UserJoinedPayload.serializer(),
    "user_left" to UserLeftPayload.serializer(),
    "user_disconnected" to UserDisconnectedPayload.serializer(),
    "user_reconnected" to UserReconnectedPayload.serializer(),
    "host_changed" to HostChangedPayload.serializer(),
    "suggestion_received" to SuggestionReceivedPayload.serializer(),
    "sync_state" to SyncStatePayload.serializer(),
    "playback_action" to PlaybackActionPayload.serializer(),
    "sync_playback" to PlaybackActionPayload.serializer(),
    "buffer_wait" to BufferWaitPayload.serializer(),
    "buffer_complete" to BufferCompletePayload.serializer(),
    "kicked" to KickedPayload.serializer(),
)

/** One frame's bytes: an [Envelope] with the payload encoded by its class's serializer. */
internal fun envelopeBytes(type: String, payload: Any?): ByteArray {
    // A null payload becomes an empty body; otherwise the serializer is looked up from the
    // payload's runtime class, so that class must be @Serializable or the lookup throws.
    val body = if (payload == null) ByteArray(0) else ProtoBuf.encodeToByteArray(serializer(payload.javaClass), payload)
    // The envelope itself uses a fixed serializer, so the receiver can read the type first and
    // pick the payload's serializer from it.
    return ProtoBuf.encodeToByteArray(Envelope.serializer(), Envelope(type, body))
}

/**
 * WebSocket connection to a listen-together server. Frames carry protobuf [Envelope]s; the
 * server clock offset is estimated from ping/pong.
 */
class ListenTogetherConnection2(
    private val serverUrl: String,
    private val elapsedRealtime: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    // One CIO client with the WebSockets plugin, reused by every connect call.
    private val client = HttpClient(CIO) { install(WebSockets) }
    // SupervisorJob lets one connection coroutine fail without cancelling the scope, so later
    // connect calls can still launch on it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Uses the same elapsedRealtime as the pinger, so ping times and the estimator's notion of now
    // come from one clock.
    private val clock = ClockOffsetEstimator(elapsedRealtime)
    // UNLIMITED, so the receive loop never suspends on a slow collector and the trySend in
    // disconnect is not refused for lack of room.
    private val eventChannel = Channel<ListenTogetherEvent>(Channel.UNLIMITED)
    // Volatile because send reads it on callers' threads while the connection coroutine sets and
    // clears it on IO.
    @Volatile private var socket: DefaultClientWebSocketSession? = null
    // Set by connect and cleared only by disconnect, so it stays set after a socket closes on its
    // own.
    private var job: Job? = null
    // Pre-incremented, so the first ping carries 1; it is not reset between connections.
    private var pingSequence = 0L

    /** Keeps events sent before its one collector starts. */
    val events: Flow<ListenTogetherEvent> = eventChannel.receiveAsFlow()

    // Null until a pong sample has been accepted, and null again after each connect resets the
    // estimator.
    val serverTime: Long? get() = clock.estimateServerTime()

    // Per ClockOffsetEstimatorTest, the position advances by the server time elapsed since
    // capturedAtServerTime only while playing, with an estimate, and with a capture time that is
    // positive and not in the future; otherwise it is returned unchanged.
    fun adjustPosition(position: Long, capturedAtServerTime: Long?, playing: Boolean): Long =
        clock.adjustPosition(position, capturedAtServerTime, playing)

    fun connect() {
        // Reset first so that offsets measured on an earlier socket do not carry over.
        clock.reset()
        job = scope.launch {
            // Kept when the server closes the socket normally; replaced by the exception's text on
            // failure.
            var reason = "Connection closed"
            try {
                client.webSocket(serverUrl) {
                    // Published before the pinger starts, so its first send finds an open socket.
                    socket = this
                    val pinger = launch {
                        while (true) {
                            // clientTime is this clock's reading; the pong echoes it back so the
                            // round trip can be measured locally.
                            send("ping", PingPayload(elapsedRealtime(), ++pingSequence))
                            // The first ping goes out as soon as the socket opens, then one every
                            // 5 s until the pinger is cancelled.
                            delay(5_000)
                        }
                    }
                    try {
                        // Text and control frames are skipped. A frame that fails to decode throws
                        // out of the loop and ends the connection with that exception's message as
                        // the reason.
                        for (frame in incoming) if (frame is Frame.Binary) eventChannel.send(decode(frame.readBytes()))
                    } finally {
                        // Stops pinging once frames stop arriving, whether the loop ended normally
                        // or threw.
                        pinger.cancel()
                        // Cleared only if the field still points at this session, so a newer
                        // connection's socket is not wiped.
                        if (socket === this) socket = null
                    }
                }
            } catch (e: Exception) {
                // Cancellation from disconnect is rethrown, which skips the unintentional
                // Disconnected below; disconnect sends its own.
                if (e is CancellationException) throw e
                // Falls back to toString when the exception has no message, so reason is never
                // null here.
                reason = e.message ?: e.toString()
            }
            // Reached after a normal close or a caught failure, but not after cancellation.
            eventChannel.send(ListenTogetherEvent.Disconnected(isIntentional = false, reason = reason))
        }
    }

    fun disconnect() {
        // A call before connect, or a second call, does nothing.
        val running = job ?: return
        job = null
        // Cleared at once so that sends made after disconnect return false even before the
        // cancelled loop finishes.
        socket = null
        running.cancel()
        // trySend because disconnect does not suspend.
        eventChannel.trySend(ListenTogetherEvent.Disconnected(isIntentional = true, reason = null))
    }

    /** False when no socket is open or the frame could not be sent. */
    suspend fun send(type: String, payload: Any?): Boolean {
        // Read once into a local, so a concurrent clear cannot turn it null between the check and
        // the send.
        val open = socket ?: return false
        return try {
            open.send(Frame.Binary(true, envelopeBytes(type, payload)))
            true
        } catch (e: Exception) {
            // A failed write, such as on a socket closing mid-send, reaches the caller as false
            // rather than as an exception.
            false
        }
    }

    private fun decode(bytes: ByteArray): ListenTogetherEvent {
        // A malformed frame throws here, and the exception propagates out of the receive loop.
        val envelope = ProtoBuf.decodeFromByteArray(Envelope.serializer(), bytes)
        // Unknown types become Ignored before the payload is read.
        val serializer = incomingTypes[envelope.type] ?: return ListenTogetherEvent.Ignored
        // An empty body gives null rather than a default-filled object. For example, join_rejected
        // sent with a null payload arrives as ServerMessage("join_rejected", null). Since ProtoBuf
        // omits default-valued fields by default, a payload whose fields all hold defaults, such
        // as BufferWaitPayload(emptyList()), also arrives as null.
        val payload = if (envelope.payload.isEmpty()) null else ProtoBuf.decodeFromByteArray(serializer, envelope.payload)
        return when (payload) {
            is ConnectedPayload -> ListenTogetherEvent.Connected(payload.connectionId)
            is PongPayload -> {
                // A pong only updates the clock estimate; collectors never see it.
                clock.update(payload.clientTime, payload.serverReceiveTime, payload.serverSendTime)
                ListenTogetherEvent.Ignored
            }
            else -> ListenTogetherEvent.ServerMessage(envelope.type, payload)
        }
    }
}
