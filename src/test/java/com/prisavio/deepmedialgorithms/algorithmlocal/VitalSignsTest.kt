/*
 * Covers the vital-sign classes on synthetic 30 Hz data: heart-rate variability from peaks, the
 * RR-interval statistics, breathing rate from a face trace or a finger pulse, the two quality
 * scores, the BioSignalCal front end and the quality flag. Signals are paired with a 33 ms time
 * grid, so sample spacing turns into milliseconds of RR interval. Flags are read right after
 * construction, so these constructors set their LiveData values before they return.
 */
package com.prisavio.deepmedialgorithms.algorithmlocal

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.prisavio.deepmedialgorithms.PrisaVioAlgorithm
import com.prisavio.deepmedialgorithms.learningmodel.PPGQualityIndex
import com.prisavio.deepmedialgorithms.structure.DataPOS
import com.prisavio.deepmedialgorithms.structure.DataRespi
import com.prisavio.deepmedialgorithms.structure.DataSigQual
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class VitalSignsTest : LifecycleOwner {
    private val registry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle = registry

    @Before
    fun setUp() {
        PrisaVioAlgorithm.init()
        // RESUMED lets observe in the BioSignalCal test deliver at once.
        registry.currentState = Lifecycle.State.RESUMED
    }

    /**
     * 20 s at 30 Hz, one beat every 25 samples.
     */
    private val pulse = DoubleArray(600) { sin(2 * PI * 1.2 * it / 30) }
    /**
     * Times in ms, 33 apart: 25 samples per beat × 33 = 825 ms, the meanRR expected below.
     */
    private val grid = DoubleArray(600) { it * 33.0 }

    private fun noisy(signal: DoubleArray, level: Double): DoubleArray {
        // Fixed seed, so the noisy record, and the quality comparisons built on it, repeat from
        // run to run.
        val random = Random(7)
        return DoubleArray(signal.size) { signal[it] + level * random.nextGaussian() }
    }

    @Test
    fun heartRateVariabilityFindsThePulse() {
        val hrv = HeartRateVariability(1, pulse, grid)
        assertEquals(true, hrv.onSucess.value)
        assertEquals(72.0, hrv.meanHR, 1.5)
        assertEquals(825.0, hrv.meanRR, 15.0)
        // A null signal sets the failure flag instead of throwing.
        assertEquals(true, HeartRateVariability(1, null, grid).onFaliure.value)
    }

    @Test
    fun heartRateVariabilityMetricsFollowTheRrIntervals() {
        val hrv = HeartRateVariability(1, pulse, grid)
        // Peaks 30, 30, 40 and 50 samples apart: RR 990, 990, 1320, 1650 ms.
        val spikes = DoubleArray(200).also { for (i in intArrayOf(10, 40, 70, 110, 160)) it[i] = 1.0 }
        // A new signal recomputes the metrics on the same object: (990 + 990 + 1320 + 1650) / 4 =
        // 1237.5 ms.
        hrv.calHRVParameter(spikes)
        val rr = hrv.getRRinterval()
        assertEquals(1237.5, hrv.meanRR, 1e-9)
        // The other metrics are checked against HrvSignalCal applied to the intervals the object
        // reports.
        assertEquals(HrvSignalCal.SDNN(rr), hrv.SDNN, 1e-9)
        assertEquals(HrvSignalCal.SDSD(rr), hrv.SDSD, 1e-9)
        assertEquals(HrvSignalCal.RMSSD(rr), hrv.RMSSD, 1e-9)
        assertEquals(HrvSignalCal.pNN50(rr), hrv.getpNN50(), 1e-9)
        // Three peaks are too few.
        val few = HeartRateVariability(1, pulse, grid)
        // Three peaks give only two intervals, and the object raises onFaliure.
        few.calHRVParameter(DoubleArray(100).also { it[10] = 1.0; it[40] = 1.0; it[70] = 1.0 })
        assertEquals(true, few.onFaliure.value)
    }

    @Test
    fun hrvSignalCalComputesTheMetrics() {
        val rr = doubleArrayOf(800.0, 820.0, 790.0, 860.0, 840.0)
        // The five intervals sum to 4110.
        assertEquals(822.0, HrvSignalCal.meanRR(rr), 1e-9)
        assertEquals(60000.0 / 822.0, HrvSignalCal.meanHR(rr), 1e-9)
        // Deviations -22, -2, -32, 38 and 18 square to 3280 in total; 3280 / 5 = 656 and √656 ≈
        // 25.6125, so SDNN divides by n.
        assertEquals(25.6125, HrvSignalCal.SDNN(rr), 1e-4)
        // Successive differences 20, -30, 70 and -20 have mean 10; their squared deviations sum to
        // 6200, and 6200 / 4 = 1550, whose root is about 39.37.
        assertEquals(39.3700, HrvSignalCal.SDSD(rr), 1e-4)
        // The squared differences sum to 6600; 6600 / 4 = 1650, whose root is about 40.62.
        assertEquals(40.6202, HrvSignalCal.RMSSD(rr), 1e-4)
        // A difference of exactly 20 is not counted: 30 and 70 give 2 of 4 = 50 %, and 70 alone
        // exceeds 50, giving 25 %.
        assertEquals(50.0, HrvSignalCal.pNN20(rr), 1e-9)
        assertEquals(25.0, HrvSignalCal.pNN50(rr), 1e-9)
        assertEquals(0.0, HrvSignalCal.meanRR(null), 0.0)
        // A single interval has no successive difference, so the result is 0.
        assertEquals(0.0, HrvSignalCal.SDSD(doubleArrayOf(800.0)), 0.0)
    }

    @Test
    fun respiratoryFindsBreathingInFaceAndFingerModes() {
        val breath = DoubleArray(600) { 100 + sin(2 * PI * 0.25 * it / 30) }
        assertEquals(15.0, Respiratory(1, breath, pulse, grid).calRespiatoryRate(), 1.0)
        // The finger pulse speeds up and slows down with each breath.
        val finger = DoubleArray(600) { val t = it / 30.0; sin(2 * PI * 1.2 * t - 0.6 * cos(2 * PI * 0.25 * t)) }
        assertEquals(15.0, Respiratory(2, breath, finger, grid).calRespiatoryRate(), 1.0)
        // A constant face trace gives 0 /min.
        assertEquals(0.0, Respiratory(1, DoubleArray(600) { 100.0 }, pulse, grid).calRespiatoryRate(), 0.0)
        // A flat or 1.5 s finger recording leaves fewer than three interior peaks.
        assertEquals(0.0, Respiratory(2, breath, DoubleArray(600), grid).calRespiatoryRate(), 0.0)
        assertEquals(0.0, Respiratory(2, breath, finger.copyOf(45), grid.copyOf(45)).calRespiatoryRate(), 0.0)
    }

    @Test
    fun qualityIndicesScoreACleanPulseAboveANoisyOne() {
        // Noise with standard deviation 3 swamps a unit sine; both scores must rank the clean
        // pulse higher.
        assertTrue(SignalQualityIndex(pulse).getSQI(1.5, 0.5) > SignalQualityIndex(noisy(pulse, 3.0)).getSQI(1.5, 0.5))
        assertTrue(PPGQualityIndex().evaluateData(pulse.copyOf()) > PPGQualityIndex().evaluateData(noisy(pulse, 3.0)))
    }

    @Test
    fun bioSignalCalReportsVitalSigns() {
        val pos = ArrayList<DataPOS>()
        val respi = ArrayList<DataRespi>()
        for (i in 0 until 600) {
            pos.add(DataPOS(pulse[i], 0.0, i * 1_000_000L / 30))
            respi.add(DataRespi(100 + sin(2 * PI * 0.25 * i / 30), i * 1_000_000L / 30))
        }
        val bio = BioSignalCal(this, 1, 1.0, 30.0, 70.0, 175.0, pos, respi)
        var done = false
        bio.onSucess.observe(this) { done = true }
        // No waiting is done, so the callback ran inside observe; the result already existed when
        // observed.
        assertTrue(done)
        for (v in doubleArrayOf(bio.getModelResultSys(0.0), bio.getModelResultDia(0.0), bio.getHR(), bio.getStress(),
                bio.getfatique(), bio.getSignalQualityIndex(1.5, 0.5))) assertTrue(v.isFinite())
        assertEquals(15.0, bio.getRespiatoryRate(), 1.0)

        // With null inputs the failure flag is set, no model result exists, and the rate and
        // quality getters return 0.
        val empty = BioSignalCal(this, 1, 1.0, 30.0, 70.0, 175.0, null, null)
        assertEquals(true, empty.onFaliure.value)
        assertNull(empty.modelResult)
        assertEquals(0.0, empty.getRespiatoryRate(), 0.0)
        assertEquals(0.0, empty.getSignalQualityIndex(1.5, 0.5), 0.0)
    }

    @Test
    fun sigQualStateUsesTheCheckThreshold() {
        // 0.3 passes and 0 fails under PPGCHECK; 0.4 fails and 0.6 passes under SCGCHECK, so the
        // SCG threshold lies between 0.4 and 0.6.
        assertTrue(DataSigQual(0.3, DataSigQual.PPGCHECK).sigQualState)
        assertFalse(DataSigQual(0.0, DataSigQual.PPGCHECK).sigQualState)
        assertFalse(DataSigQual(0.4, DataSigQual.SCGCHECK).sigQualState)
        assertTrue(DataSigQual(0.6, DataSigQual.SCGCHECK).sigQualState)
    }
}
