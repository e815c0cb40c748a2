/*
 * Estimates the offset between the local clock and a server clock from request/response
 * timestamps, and uses it to move playback positions forward. update rejects implausible samples
 * and blends the rest into one average, guarded by a shared lock. reset clears it. Until a sample
 * is accepted, estimateServerTime returns null and adjustPosition returns its input.
 */
package org.draroren.listentogether

import kotlin.math.max

class ClockOffsetEstimator(
    private val elapsedRealtime: () -> Long
) {
    private val lock = Any()
    private var offsetEstimate: Double? = null
    private var minDelay: Long = Long.MAX_VALUE

    fun reset() {
        synchronized(lock) {
            offsetEstimate = null
            minDelay = Long.MAX_VALUE
        }
    }

    // Feeds one request/response sample into the smoothed server clock offset; returns true for the first accepted sample.
    fun update(clientSend: Long, serverReceive: Long, serverSend: Long): Boolean = synchronized(lock) {
        val now = elapsedRealtime()
        // Rejects send times that lie in the future or are more than 60 seconds old.
        if (clientSend <= 0 || clientSend > now || now - clientSend > 60_000L) return@synchronized false
        if (serverReceive <= 0 || serverSend < serverReceive) return@synchronized false

        val processingTime = serverSend - serverReceive
        // Example: sent at 1000, now 1300, server held 100 ms, so the delay is 200 and the server
        // send is taken as 100 ms ago.
        val roundTripDelay = max(0L, (now - clientSend) - processingTime)
        val sample = (serverSend + roundTripDelay / 2.0) - now
        val previous = offsetEstimate

        if (roundTripDelay < minDelay) minDelay = roundTripDelay
        // Samples close to the best observed delay are trusted more
        val alpha = if (roundTripDelay <= minDelay + 50L) 0.25 else 0.05
        offsetEstimate = when (previous) {
            null -> sample
            else -> previous + alpha * (sample - previous)
        }
        previous == null
    }

    fun estimateServerTime(): Long? = synchronized(lock) {
        val offset = offsetEstimate ?: return@synchronized null
        (elapsedRealtime() + offset).toLong()
    }

    fun adjustPosition(position: Long, anchorServerTime: Long?, isPlaying: Boolean): Long {
        if (!isPlaying || anchorServerTime == null || anchorServerTime <= 0) return position
        val serverNow = estimateServerTime() ?: return position
        // A negative gap, where the anchor is ahead of the estimate, adds nothing.
        return position + max(0L, serverNow - anchorServerTime)
    }
}
