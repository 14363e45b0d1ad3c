/*
 * Checks that the instant rate estimators turn a 20 s sine sampled at 30 Hz into its frequency in
 * cycles per minute. It also checks that breathing with no swing, or no samples at all, reads 0.
 */
package com.prisavio.deepmedialgorithms.algorithmlocal

import com.prisavio.deepmedialgorithms.PrisaVioAlgorithm
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class RealTimeBioSigTest {
    @Before
    fun setUp() = PrisaVioAlgorithm.init()

    @Test
    fun heartAndBreathingRatesComeFromTheSpectralPeak() {
        val pulse = DoubleArray(600) { sin(2 * PI * 1.2 * it / 30) }
        // 1.2 Hz × 60 = 72 /min; 0.25 Hz × 60 = 15 /min.
        assertEquals(72.0, RealTimeBioSig.getHR(pulse), 2.0)
        val breath = DoubleArray(600) { sin(2 * PI * 0.25 * it / 30) }
        assertEquals(15.0, RealTimeBioSig.getRESIP(breath), 2.0)
    }

    @Test
    fun flatOrEmptyBreathingGivesZero() {
        assertEquals(0.0, RealTimeBioSig.getRESIP(DoubleArray(600) { 0.2 }), 0.0)
        assertEquals(0.0, RealTimeBioSig.getRESIP(DoubleArray(0)), 0.0)
    }
}
