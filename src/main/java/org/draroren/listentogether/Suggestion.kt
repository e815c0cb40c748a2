package org.draroren.listentogether

/**
 * A suggested track waiting for the host.
 */
data class Suggestion(val suggestionId: String, val fromUsername: String, val trackInfo: TrackInfo)
