/*
 * Scores a position signal as a percentage by finding its strongest spectral peak between 40 and
 * 180 per minute and measuring how much spectral power sits near it. getSQI runs the steps in
 * order: detrend, keep every third sample, z-score, periodogram, peak search, two window-to-rest
 * ratios, then a Gaussian score against the caller's AVG and STD.
 */
package com.prisavio.deepmedialgorithms.algorithmlocal

import com.prisavio.deepmedialgorithms.dsp.Butterworth
import com.prisavio.deepmedialgorithms.dsp.FiltFilt
import com.prisavio.deepmedialgorithms.dsp.Periodogram
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

class SignalQualityIndex(private val mPosSig: DoubleArray) {

    private external fun filtfiltDetrendNav(signal: DoubleArray) : DoubleArray

    fun getSQI(AVG: Double, STD: Double) : Double {
        val detrendSig = getDetrend(mPosSig)
        val downSig = getDownsample(detrendSig, 3)
        val zScoreSig = getZSCORE(downSig)
        // Rate 10 matches a 30-per-second input cut by the factor-3 downsample, the same 30.0 that
        // getDetrend's filter uses.
        val periodogram = Periodogram(zScoreSig, 10f, 2048, "hamming")

        val freqBuffer = ArrayList<Double>()
        val pyyBuffer = ArrayList<Double>()

        for (i in periodogram.spectrum.indices) {
            // Bounds are exclusive; if no bin falls inside, the buffers stay empty and the ref_bpm
            // lookup below throws.
            if (periodogram.freqs[i]*60 > 40 && periodogram.freqs[i]*60 < 180) {
                freqBuffer.add(periodogram.freqs[i])
                pyyBuffer.add(periodogram.spectrum[i])
            }
        }

        val freqBufferArray = cvtArrayList2ArrayDouble(freqBuffer)
        val pyyBufferArray = cvtArrayList2ArrayDouble(pyyBuffer)

        val ref_bpm = freqBufferArray[getMaxIndex(pyyBufferArray)] * 60

        val snr1 = getSNR(ref_bpm, 2.0, periodogram.spectrum, periodogram.freqs)
        val snr2 = getSNR(ref_bpm, 5.0, periodogram.spectrum, periodogram.freqs)
        // The better of the ±2 and ±5 bpm windows, capped at AVG so the score cannot exceed 100.
        val snr = max(snr1, snr2).let{if(it > AVG) AVG else it}

        // The Gaussian's leading constant cancels, leaving exp(-(snr−AVG)²/(2·STD²)), e.g. snr =
        // AVG − STD gives exp(-0.5) ≈ 0.607, so 60.7.
        val percent = (normalizedDistribution(AVG, STD,snr) / normalizedDistribution(AVG, STD, AVG))

        return percent*100
    }

    private fun getDetrend(signal: DoubleArray) : DoubleArray {
        val coeff = Butterworth.getCoeffLow(2, 0.1, 30.0)
        val lowSig = FiltFilt.getFiltfilt(coeff[0], coeff[1], signal)
        // Subtracting the low-passed copy removes slow drift and keeps the faster content.
        return DoubleArray(lowSig.size) { signal[it] - lowSig[it] }
    }

    private fun getDownsample(signal: DoubleArray, interval: Int) : DoubleArray {
        val sigBuffer = ArrayList<Double>()

        // Keeps indices 0, 3, 6, …, so 10 samples become 4.
        for (i in signal.indices step interval) {
            sigBuffer.add(signal[i])
        }

        val buffer = DoubleArray(sigBuffer.size)
        for (i in buffer.indices) {
            buffer[i] = sigBuffer[i]
        }
        return buffer
    }

    private fun cvtArrayList2ArrayDouble(signal: ArrayList<Double>) : DoubleArray {
        val buffer = DoubleArray(signal.size)
        for (i in buffer.indices) {
            buffer[i] = signal[i]
        }
        return buffer
    }

    private fun getZSCORE(signal: DoubleArray) : DoubleArray {
        val avg = signal.average()
        val std = getSTD(signal)
        val buffer = DoubleArray(signal.size)
        for(i in buffer.indices)
            // A constant signal has std 0, so every entry becomes NaN.
            buffer[i] = (signal[i] - avg) / std
        return buffer
    }

    private fun getSTD(signal: DoubleArray) : Double {
        val avg = signal.average()
        var std = 0.0
        for(v in signal)
            std += (v - avg).pow(2.0)
        return sqrt(std / signal.size)
    }

    private fun getMaxIndex(spectrum: DoubleArray) : Int {
        var maxVal = 0.0
        var indVal = 0
        for (i in spectrum.indices) {
            if (maxVal < spectrum[i]) {
                maxVal = spectrum[i]
                indVal = i
            }
        }
        return indVal
    }

    private fun getSNR(ref_bpm: Double, centralRange: Double, pyy: DoubleArray, freqs: DoubleArray) : Double {
        val upper_bpm = ref_bpm + centralRange
        val lower_bpm = ref_bpm - centralRange

        var powBuffer = ArrayList<Double>()
        var nisBuffer = ArrayList<Double>()

        for(i in freqs.indices) {
            // Bins strictly inside ref_bpm ± centralRange count as signal; all others, even
            // outside 40–180, count as noise.
            if(freqs[i]*60 > lower_bpm && freqs[i]*60 < upper_bpm)
                powBuffer.add(pyy[i])
            else
                nisBuffer.add(pyy[i])
        }

        var nis = 0.0
        var sig = 0.0
        for(i in 0 until nisBuffer.size)
            nis += (nisBuffer[i]).pow(2.0)
        nis = sqrt(nis / nisBuffer.size)

        for(i in 0 until powBuffer.size)
            sig += (powBuffer[i]).pow(2.0)
        sig = sqrt(sig / powBuffer.size)
        // RMS 10 against 1 gives 1.0; an empty window makes sig NaN.
        return log10(sig/nis)
    }

    private fun normalizedDistribution(mean: Double, std: Double, signal: Double) : Double {
        return (1.0/(std*2.0*PI))*exp(-(signal - mean).pow(2.0)/(2*std.pow(2.0)))
    }
}
