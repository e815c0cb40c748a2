/*
 * Unit tests for ClockOffsetEstimator driven by a fake clock: now is a mutable field that the
 * estimator reads through its lambda, so each sample's timing is exact. The cases cover refused
 * samples, the half-round-trip offset rule, the weighted blending of later samples, and position
 * adjustment.
 */
package org.draroren.listentogether

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ClockOffsetEstimatorTest {
    /**
     * 100 s of fake elapsed time; every sample's client time is computed relative to it.
     */
    private var now = 100_000L
    private val estimator = ClockOffsetEstimator { now }

    @Test
    fun refusesImpossibleOrStaleSamples() {
        // In order, the refused samples have zero client time, a client time in the future, one
        // older than 60 s, zero server receive time, and a send before the receive.
        assertFalse(estimator.update(0, 10, 10))
        assertFalse(estimator.update(now + 1, 10, 10))
        assertFalse(estimator.update(now - 60_001, 10, 10))
        assertFalse(estimator.update(now - 10, 0, 10))
        assertFalse(estimator.update(now - 10, 10, 9))
        assertNull(estimator.estimateServerTime())
    }

    @Test
    fun firstSampleSetsOffsetFromHalfTheRoundTrip() {
        // 100 ms elapsed, 20 ms of it on the server: delay 80, the reply took 40.
        assertTrue(estimator.update(now - 100, 500_000, 500_020))
        assertEquals(500_060L, estimator.estimateServerTime())
        // An identical second sample is refused.
        assertFalse(estimator.update(now - 100, 500_000, 500_020))
        estimator.reset()
        assertNull(estimator.estimateServerTime())
    }

    @Test
    fun samplesNearTheBestDelayWeighMore() {
        estimator.update(now - 40, 500_000, 500_000) // offset 400_020
        estimator.update(now - 40, 500_400, 500_400) // near the best delay: +0.25 * 400
        // The second sample's offset is 500_400 + 20 − 100_000 = 400_420; adding 0.25 × 400 gives
        // 400_120, so the estimate is 100_000 + 400_120.
        assertEquals(500_120L, estimator.estimateServerTime())
        estimator.update(now - 200, 502_020, 502_020) // 160 ms slower: +0.05 * 2000
        // The third sample's offset is 502_020 + 100 − 100_000 = 402_120, 2_000 above the current
        // 400_120, so the offset becomes 400_220.
        assertEquals(500_220L, estimator.estimateServerTime())
    }

    @Test
    fun adjustPositionMovesOnOnlyWhilePlayingAndNeverBack() {
        assertEquals(1_000L, estimator.adjustPosition(1_000, 400_000, true)) // no estimate yet
        estimator.update(now - 40, 500_000, 500_000) // server now 500_020
        assertEquals(1_000L, estimator.adjustPosition(1_000, 499_020, false))
        assertEquals(1_000L, estimator.adjustPosition(1_000, null, true))
        assertEquals(1_000L, estimator.adjustPosition(1_000, 0, true))
        // Server now 500_020 minus capture 499_020 is 1_000 ms, added to the position of 1_000.
        assertEquals(2_000L, estimator.adjustPosition(1_000, 499_020, true))
        // A capture time after the estimated server now leaves the position as it is rather than
        // moving it back.
        assertEquals(1_000L, estimator.adjustPosition(1_000, 600_000, true))
    }
}
