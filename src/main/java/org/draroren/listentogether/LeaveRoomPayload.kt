/*
 * Protobuf message with no fields, so it encodes to zero bytes.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable

/**
 * As a plain class, instances are equal only by identity.
 */
@Serializable
class LeaveRoomPayload
