/*
 * Runs a two-user demo against one server: a host session and a guest session each connect, the
 * host creates a room, the guest asks to join with its code, and the host approves the first
 * request and starts a track. The program ends once the guest's state shows that track playing.
 * Each step waits by suspending on a stateFlow until a predicate holds.
 */
package org.draroren.listentogether.example

import kotlin.system.exitProcess
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.draroren.listentogether.ListenTogetherConnection
import org.draroren.listentogether.ListenTogetherConnection2
import org.draroren.listentogether.ListenTogetherSession
import org.draroren.listentogether.TrackInfo

/** Args: server URL, host name, guest name. The host creates a room, the guest joins, the host plays. */
fun main(args: Array<String>): Unit = runBlocking {
    val (url, hostName, guestName) = args
    val host = ListenTogetherSession(ListenTogetherConnection2(url))
    val guest = ListenTogetherSession(ListenTogetherConnection2(url))
    for ((name, session) in listOf(hostName to host, guestName to guest)) {
        launch { session.stateFlow.collect { println("$name: $it") } }
        session.connect()
        session.stateFlow.first { it.connection !is ListenTogetherConnection.Disconnected }
    }
    withTimeout(30_000) {
        host.createRoom(hostName)
        val code = host.stateFlow.first { it.roomCode != null }.roomCode!!
        guest.joinRoom(code, guestName)
        host.approveJoin(host.stateFlow.first { it.joinRequests.isNotEmpty() }.joinRequests.first().userId)
        guest.stateFlow.first { it.roomCode == code }
        val track = TrackInfo("track-1", "First Song", "Some Band")
        host.sendPlaybackAction("play", track.trackId, 0L, track, listOf(track))
        guest.stateFlow.first { it.isPlaying && it.currentTrack == track }
        println("$guestName is in room $code, playing ${track.title}")
    }
    // The collectors launched for each session never complete, so runBlocking would not return on
    // its own; exitProcess ends the run.
    exitProcess(0)
}
