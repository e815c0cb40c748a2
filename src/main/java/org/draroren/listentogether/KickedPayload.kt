/*
 * Protobuf message holding a single reason string as field 1.
 */
package org.draroren.listentogether

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * An absent field decodes as an empty reason.
 */
@Serializable
data class KickedPayload(
    @ProtoNumber(1) val reason: String = ""
)
