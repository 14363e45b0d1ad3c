/*
 * Estimates heart rate and heart-rate-variability statistics from a PPG signal sampled at 30 Hz,
 * doing all the work during construction. A wide band-pass with forward-backward filtering feeds a
 * periodogram whose strongest frequency gives hr. A narrow band around that frequency is then
 * applied to the raw signal, and its peaks become RR intervals in milliseconds. From these, the
 * successive differences and the statistics are built. The lateinit arrays are set only on the
 * success path, so read them only after onSucess reports true.
 */
package com.prisavio.deepmedialgorithms.algorithmlocal

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prisavio.deepmedialgorithms.dsp.Butterworth
import com.prisavio.deepmedialgorithms.dsp.FiltFilt
import com.prisavio.deepmedialgorithms.dsp.Periodogram
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

class HeartRateVariability(private val checkmode: Int, private val ppgSig: DoubleArray?, private val ppgTime: DoubleArray?) {
    private val coeff: Array<DoubleArray> by lazy {
        // At 30 Hz sampling, the 0.8–3.0 Hz pass band spans 48 to 180 beats per minute.
        Butterworth.getCoeffBandpass(0.8, 3.0, 30.0)
    }
    private lateinit var filtSignal: DoubleArray
    private lateinit var rrInterval: DoubleArray
    private lateinit var diffRR: DoubleArray
    private lateinit var sumRR: DoubleArray
    var hr: Double = 0.0
        private set
    var meanRR: Double = 0.0
        private set
    var meanHR: Double = 0.0
        private set
    var stdRR: Double = 0.0
        private set
    var SDSD: Double = 0.0
        private set
    var SDNN: Double = 0.0
        private set
    var RMSSD: Double = 0.0
        private set
    private var NN20: Double = 0.0
    private var NN50: Double = 0.0

    fun getpNN20(): Double {
        return NN20
    }

    fun getpNN50(): Double {
        return NN50
    }

    fun getfiltSignal(): DoubleArray? {
        return filtSignal
    }

    fun getRRinterval(): DoubleArray? {
        return rrInterval
    }

    /**
     * Running sum of the RR intervals, e.g. [800, 820, 790] gives [800, 1620, 2410], so each entry
     * is the time after the first peak.
     */
    fun getRRloc(): DoubleArray? {
        val rrloc = DoubleArray(rrInterval.size)
        rrloc[0] = rrInterval[0]
        for (i in 0 until rrInterval.size - 1) {
            rrloc[i + 1] = rrloc[i] + rrInterval[i + 1]
        }
        return rrloc
    }

    private val _onSucess = MutableLiveData<Boolean>()
    val onSucess: LiveData<Boolean>
        get() = _onSucess
    private val _onFaliure = MutableLiveData<Boolean>()
    val onFaliure: LiveData<Boolean>
        get() = _onFaliure

    init {
        // LiveData.value may only be set on the main thread, so this constructor must run there.
        if (ppgSig == null) _onFaliure.value = true
        else if (ppgTime == null) _onFaliure.value = true
        else {
            val wideFiltSignal = FiltFilt.getFiltfilt(coeff[0], coeff[1], ppgSig)
            val pgram = Periodogram(wideFiltSignal, 30f, 2048, "hamming")
            // The dominant frequency in Hz times 60 gives beats per minute, e.g. 1.2 Hz gives 72.
            hr = pgram.freqs[pgram.maxIndex] * 60
            // This local coeff shadows the lazy wide-band property and keeps ±0.2 Hz around the
            // peak, e.g. 1.0–1.4 Hz for a 1.2 Hz peak.
            val coeff = Butterworth.getCoeffBandpass(pgram.freqs[pgram.maxIndex] - 0.2, pgram.freqs[pgram.maxIndex] + 0.2, 30.0)
            // Filters the original ppgSig, not the wide-filtered copy, so the two filters are not
            // chained.
            filtSignal = FiltFilt.getFiltfilt(coeff[0], coeff[1], ppgSig)
            calHRVParameter(filtSignal)
        }
    }

    fun calHRVParameter(signal: DoubleArray) {
        // peakRR holds peak positions in samples, since their gaps are scaled to milliseconds
        // below.
        val peakRR = Peaks.findPeaks(signal, 2, .0)
        // More than three peaks give at least three intervals and two differences, so no mean
        // below divides by zero.
        if (peakRR.size > 3) {
            rrInterval = DoubleArray(peakRR.size - 1)
            for (i in 0 until peakRR.size - 1) {
                // One sample is about 33 ms at 30 Hz, e.g. peaks 25 samples apart give 825 ms.
                rrInterval[i] = (peakRR[i + 1] - peakRR[i]) * 33.0
            }
            // diffRR and sumRR must exist before SDSD, RMSSD and the pNN values read them.
            getDiffRR()
            getSumRR()
            meanRR = calMeanRRJAVA()
            // Converts the mean interval in milliseconds to beats per minute, e.g. 800 ms gives
            // 75.
            meanHR = calMeanHRJAVA()
            stdRR = calStdRRJAVA()
            SDSD = calSDSDJAVA()
            SDNN = calSDNNJAVA()
            RMSSD = calRMSSDJAVA()
            NN20 = calpNN20JAVA()
            NN50 = calpNN50JAVA()
            _onSucess.value = true

        } else {
            _onFaliure.value = true
        }
    }

    private fun getDiffRR() {
        diffRR = DoubleArray(rrInterval.size - 1)
        for (i in 0 until rrInterval.size - 1) {
            diffRR[i] = rrInterval[i + 1] - rrInterval[i]
        }

    }

    private fun getSumRR() {
        sumRR = DoubleArray(rrInterval.size - 1)
        for (i in 0 until rrInterval.size - 1) {
            sumRR[i] = rrInterval[i + 1] + rrInterval[i]
        }
    }

    private fun calMeanRRJAVA(): Double {
        var buffer = 0.0
        for (value in rrInterval) {
            buffer += value
        }
        buffer /= rrInterval.size
        return buffer
    }

    private fun calMeanHRJAVA(): Double {
        var buffer = 0.0
        for (value in rrInterval) {
            buffer += value
        }
        buffer /= rrInterval.size
        return (60.0 / buffer) * 1000.0
    }

    /**
     * Population standard deviation of the intervals (dividing by n, not n − 1), computed the same
     * way as SDNN.
     */
    private fun calStdRRJAVA(): Double {
        var bufferMean = 0.0
        var bufferSTD = 0.0
        for (value in rrInterval) {
            bufferMean += value
        }
        bufferMean /= rrInterval.size
        for (value in rrInterval) {
            bufferSTD += (value - bufferMean).pow(2.0)
        }
        bufferSTD /= rrInterval.size
        bufferSTD = sqrt(bufferSTD)
        return bufferSTD
    }

    /**
     * Spread of the successive differences around their own mean, unlike RMSSD, which measures
     * around zero.
     */
    private fun calSDSDJAVA(): Double {
        var bufferMean = 0.0
        var bufferSTD = 0.0
        for (value in diffRR) {
            bufferMean += value
        }
        bufferMean /= diffRR.size
        for (value in diffRR) {
            bufferSTD += (value - bufferMean).pow(2.0)
        }
        bufferSTD /= diffRR.size
        bufferSTD = sqrt(bufferSTD)
        return bufferSTD
    }

    private fun calSDNNJAVA(): Double {
        var bufferMean = 0.0
        var bufferSTD = 0.0
        for (value in rrInterval) {
            bufferMean += value
        }
        bufferMean /= rrInterval.size
        for (value in rrInterval) {
            bufferSTD += (value - bufferMean).pow(2.0)
        }
        bufferSTD /= rrInterval.size
        bufferSTD = sqrt(bufferSTD)
        return bufferSTD
    }

    /**
     * Root mean square of the successive differences.
     */
    private fun calRMSSDJAVA(): Double {
        var bufferRMS = 0.0
        for (value in diffRR) {
            bufferRMS += value.pow(2.0)
        }
        bufferRMS /= diffRR.size
        bufferRMS = sqrt(bufferRMS)
        return bufferRMS
    }

    /**
     * Percentage of successive differences whose size is strictly above 20 ms, e.g. [10, −30, 60]
     * gives about 66.7.
     */
    private fun calpNN20JAVA(): Double {
        var bufferCount = 0
        for (value in diffRR) {
            if (abs(value) > 20) {
                bufferCount++
            }
        }

        return (bufferCount.toDouble() / diffRR.size) * 100.0
    }

    private fun calpNN50JAVA(): Double {
        var bufferCount = 0
        for (value in diffRR) {
            if (abs(value) > 50) {
                bufferCount++
            }
        }
        return (bufferCount.toDouble() / diffRR.size) * 100.0
    }

    /**
     * Returns NaN for an empty array; for an even size it averages the two middle values, e.g. [3,
     * 1, 2, 4] gives 2.5.
     */
    private fun getMedian(array: FloatArray): Double {
        val arrayBuffer = DoubleArray(array.size)
        for (i in array.indices) {
            arrayBuffer[i] = array[i].toDouble()
        }
        arrayBuffer.sort()
        if (arrayBuffer.size == 0)
            return Double.NaN
        val c = arrayBuffer.size / 2
        return if (arrayBuffer.size % 2 == 1) arrayBuffer[c] else (arrayBuffer[c - 1] + arrayBuffer[c]) / 2
    }

}
