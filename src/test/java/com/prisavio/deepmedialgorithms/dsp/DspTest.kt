/*
 * Tests the signal-processing layer at 30 Hz. It compares the Butterworth designs with fixed
 * coefficients and checks that filtfilt filters with no phase shift. It also drives the one-sample
 * Filter, whose state persists between calls, and checks the Periodogram and WelchSpectrum peaks.
 * init runs before each case, and the first test shows that init leaves a 720 × 1280 OpenCV image
 * ready.
 */
package com.prisavio.deepmedialgorithms.dsp

import com.prisavio.deepmedialgorithms.PrisaVioAlgorithm
import com.prisavio.deepmedialgorithms.utils.ImgDataUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class DspTest {
    @Before
    fun setUp() = PrisaVioAlgorithm.init()

    /**
     * seconds × fs samples: 20 s at 30 Hz gives 600.
     */
    private fun sine(freq: Double, seconds: Int, fs: Double = 30.0) =
        DoubleArray((seconds * fs).toInt()) { sin(2 * PI * freq * it / fs) }

    @Test
    fun initMakesOpenCvMatsUsable() {
        assertEquals(720, ImgDataUtils.imgBuffer.rows())
        assertEquals(1280, ImgDataUtils.imgBuffer.cols())
    }

    @Test
    fun butterworthMatchesReferenceDesigns() {
        // Row 0 holds the numerator b and row 1 the denominator a, with a[0] = 1. Here b sums to
        // 0.000432, and a sums to 1 - 1.97038 + 0.97082 = 0.000432, so the gain at 0 Hz is 1.
        val low = Butterworth.getCoeffLow(2, 0.1, 30.0)
        assertArrayEquals(doubleArrayOf(0.0001080581, 0.0002161162, 0.0001080581), low[0], 1e-9)
        assertArrayEquals(doubleArrayOf(1.0, -1.9703828984, 0.9708151307), low[1], 1e-9)
        // b sums to 0, which blocks 0 Hz; the alternating sums of b and a both equal 3.7145, which
        // gives gain 1 at 15 Hz.
        val high = Butterworth.getCoeffHigh(2, 0.5, 30.0)
        assertArrayEquals(doubleArrayOf(0.9286237779, -1.8572475557, 0.9286237779), high[0], 1e-9)
        assertArrayEquals(doubleArrayOf(1.0, -1.8521464854, 0.862348626), high[1], 1e-9)
        // Five coefficients per row make a fourth-order filter; b sums to 0, so 0 Hz is blocked.
        val band = Butterworth.getCoeffBandpass(0.8, 3.0, 30.0)
        assertArrayEquals(doubleArrayOf(0.0396712868, 0.0, -0.0793425736, 0.0, 0.0396712868), band[0], 1e-9)
        assertArrayEquals(doubleArrayOf(1.0, -3.184280908, 3.9491267739, -2.2783083107, 0.5216015491), band[1], 1e-9)
        // b and a both sum to about 0.0544, so the gain at 0 Hz is 1.
        val stop = Butterworth.getCoeffBandstop(2.1, 2.7, 30.0)
        assertArrayEquals(doubleArrayOf(0.9149691441, -3.2135154307, 4.6515310955, -3.2135154307, 0.9149691441), stop[0], 1e-9)
        assertArrayEquals(doubleArrayOf(1.0, -3.3564763381, 4.6442877324, -3.0705545234, 0.8371816513), stop[1], 1e-9)
    }

    @Test
    fun filtfiltKeepsPassbandPhaseAndSteadyLevel() {
        val band = Butterworth.getCoeffBandpass(0.8, 3.0, 30.0)
        val x = sine(1.5, 20)
        val y = FiltFilt.getFiltfilt(band[0], band[1], x)
        assertEquals(x.size, y.size)
        // Only samples 150 to 449 (5 s to 15 s) are compared, which leaves out the edges; a match
        // within 0.02 means no phase shift at 1.5 Hz.
        for (i in 150 until 450) assertEquals(x[i], y[i], 0.02)
        val low = Butterworth.getCoeffLow(2, 0.5, 30.0)
        // A constant stays at 3 along the whole record, edges included.
        FiltFilt.getFiltfilt(low[0], low[1], DoubleArray(100) { 3.0 }).forEach { assertEquals(3.0, it, 1e-9) }
    }

    @Test
    fun filterStreamsTheRecursion() {
        // y[n] = x[n] + 0.5 y[n-1]: an impulse after a flush decays by halves.
        repeat(5) { Filter.filter(0.0, doubleArrayOf(1.0), doubleArrayOf(1.0, -0.5)) }
        val out = DoubleArray(4) { Filter.filter(if (it == 0) 1.0 else 0.0, doubleArrayOf(1.0), doubleArrayOf(1.0, -0.5)) }
        assertArrayEquals(doubleArrayOf(1.0, 0.5, 0.25, 0.125), out, 1e-12)
    }

    @Test
    fun periodogramAndWelchPeakAtTheSineFrequency() {
        // nfft 1024 gives 1024 / 2 + 1 = 513 bins spaced 30 / 1024 ≈ 0.029 Hz apart; the peak must
        // lie within one bin of 2 Hz.
        val pgram = Periodogram(sine(2.0, 10), 30f, 1024, "hamming")
        assertEquals(513, pgram.freqs.size)
        assertEquals(2.0, pgram.freqs[pgram.maxIndex], 30.0 / 1024)
        // One-sided PSD of a unit sine integrates to its power, 0.5.
        assertEquals(0.5, Periodogram(sine(3.0, 8), 30f, 240, "rectangle").spectrum.sum() * 30.0 / 240, 1e-6)
        val welch = WelchSpectrum(sine(2.0, 10), 256, 50, 30f, 512, "hamming")
        // 512-point transforms give 257 bins.
        assertEquals(257, welch.spectrum.size)
        assertEquals(2.0, welch.freqs[welch.spectrum.indexOfFirst { it == welch.spectrum.max() }], 30.0 / 512)
        // A record that holds one whole segment and a bit more still gives a spectrum.
        assertEquals(257, WelchSpectrum(sine(2.0, 10).copyOf(300), 256, 50, 30f, 512, "hamming").spectrum.size)
    }
}
