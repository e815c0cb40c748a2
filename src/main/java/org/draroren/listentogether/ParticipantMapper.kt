package org.draroren.listentogether

/**
 * Turns the server's [Participant] into the session's [Member].
 */
object ParticipantMapper {
    fun toMember(participant: Participant) = Member(
        userId = participant.userId,
        username = participant.username,
        isHost = participant.isHost,
        isConnected = participant.isConnected,
    )
}
