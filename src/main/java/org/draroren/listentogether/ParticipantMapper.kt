/*
 * Copies a wire Participant into a Member; isBuffering keeps its default, false.
 */
package org.draroren.listentogether

object ParticipantMapper {
    fun toMember(participant: Participant) = Member(
        userId = participant.userId,
        username = participant.username,
        isHost = participant.isHost,
        isConnected = participant.isConnected,
    )
}
