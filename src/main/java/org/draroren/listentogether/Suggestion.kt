/*
 * A track suggestion waiting for the host's decision, kept in state's suggestions list.
 */
package org.draroren.listentogether

data class Suggestion(val suggestionId: String, val fromUsername: String, val trackInfo: TrackInfo)
