/*
 * Scores the quality of a PPG window as a log10 signal-to-noise figure. evaluateData standardizes
 * the samples, subtracts a zero-phase low-pass copy to detrend, and finds the dominant spectral
 * frequency. It then notches that frequency's 2nd to 4th harmonics with band-stop filters and
 * compares spectral magnitude near the peak against magnitude far from it. A sparsity value from
 * the native getNormNav can replace the score with 0.0. The caller's array and the periodogram's
 * own arrays are overwritten along the way.
 */
package com.prisavio.deepmedialgorithms.learningmodel

import com.prisavio.deepmedialgorithms.dsp.Butterworth
import com.prisavio.deepmedialgorithms.dsp.FiltFilt
import com.prisavio.deepmedialgorithms.dsp.Periodogram
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt

class PPGQualityIndex {

    /**
     * The body comes from native code; evaluateData compares the returned sparsity against 40.
     */
    private external fun getNormNav(data: DoubleArray, order: Int): Float

    /**
     * Built once per instance, on the first call to evaluateData.
     */
    private val coeffLow by lazy { Butterworth.getCoeffLow(2, 0.7, 30.0) }

    fun evaluateData(data: DoubleArray): Double {
        // Scaling
        val scaledSig: DoubleArray = scaling(data)

        // Detrending
        val lowSig: DoubleArray = coeffLow.let { FiltFilt.getFiltfilt(it[0], it[1], scaledSig) }
        // Scaled minus its low-pass copy leaves only what the low-pass filter removed.
        val detrendSig = DoubleArray(scaledSig.size)
        for (i in scaledSig.indices)
            detrendSig[i] = scaledSig[i] - lowSig[i]
        val periodogram1 = Periodogram(detrendSig, 30.0f, 2048, "hamming")
        val harmonicFreq = periodogram1.freqs[periodogram1.maxIndex]

        // Removing harmonics 2..4 of the dominant frequency
        var noHarmonicSig = detrendSig
        for (iterator in 2 until 5) {
            // The stop band widens with the harmonic number: for a 1.2 Hz peak, k=2 stops 2.1 to
            // 2.7 Hz and k=4 stops 4.2 to 5.4 Hz.
            val cutlf = (harmonicFreq - 0.15) * iterator
            val cuthf = (harmonicFreq + 0.15) * iterator
            val coeff = Butterworth.getCoeffBandstop(cutlf, cuthf, 30.0)
            // Each pass filters the previous output, so the three notches stack.
            noHarmonicSig = (coeff.let { FiltFilt.getFiltfilt(it[0], it[1], noHarmonicSig) })
        }
        val periodogram = Periodogram(noHarmonicSig, 30.0f, 2048, "rectangle")

        val noHarmonicSpectrum = periodogram.spectrum
        // Frequencies converted from Hz to bpm in place
        val noHarmonicFrequency = periodogram.freqs.let {array ->
            for (z in array.indices)
                // This mutates periodogram.freqs itself, so the same array is read back as bpm
                // below.
                array[z] *= 60.0
            array
        }
        // Get bpm
        val bpm = noHarmonicFrequency[periodogram.maxIndex]
        // Add bpm ± 5 to signal power list, bpm beyond ± 20 (below 200) to noise power list
        val signalPruned: MutableList<Double> = ArrayList()
        val noisePruned: MutableList<Double> = ArrayList()
        // Example with bpm 72: bins in (67, 77) count as signal, and bins below 52 or in (92, 200)
        // count as noise; bins in [52, 67], in [77, 92] and at 200 or above fall in neither list.
        noHarmonicFrequency.forEachIndexed { idx, f ->
            if ((f > bpm - 5) && (f < bpm + 5)) {
                signalPruned.add(noHarmonicSpectrum[idx])
            }
            if ((f < bpm - 20) || ((f > bpm + 20) && (f < 200))) {
                noisePruned.add(noHarmonicSpectrum[idx])
            }
        }
        // Compute SNR
        var signalPower = 0.0
        var noisePower = 0.0
        for (pow in signalPruned)
            signalPower += (pow.pow(2.0))
        for (noi in noisePruned)
            noisePower += (noi.pow(2.0))
        // Mean
        signalPower /= signalPruned.size.toDouble()
        noisePower /= noisePruned.size.toDouble()
        // Root
        signalPower = sqrt(signalPower)
        noisePower = sqrt(noisePower)
        // SQI features
        // Norm
        val pxxMax = noHarmonicSpectrum[noHarmonicSpectrum.argMax()]
        // This runs only after the powers above are computed, because it overwrites
        // periodogram.spectrum in place.
        val spectrumNorm = noHarmonicSpectrum.let { array ->
            for (i in array.indices)
                array[i] /= pxxMax
            array
        }
        val sparsity = getNormNav(spectrumNorm, 1)

        // SNR
        val sqi0 = if (sparsity > 40) 0.0 else log10(signalPower/ noisePower)

        return sqi0
    }

    /**
     * Standardizes the signal in place with inverted sign: (mean - x) / std.
     */
    private fun scaling(data: DoubleArray):DoubleArray {
        val m = getMean(data)
        // A constant input gives a std of 0, so every sample becomes 0/0, which is NaN.
        val std = getStd(data, m)
        for (i in data.indices) {
            data[i] = (m - data[i]) / std
        }
        return data
    }

    private fun getMean(data: DoubleArray): Double {
        var buffer = 0.0
        for (i in data)
            buffer += i
        buffer /= data.size
        return buffer
    }

    private fun getStd(data: DoubleArray, mean: Double): Double {
        var buffer = 0.0
        for (i in data)
            buffer += (i - mean).pow(2.0)
        // Divides by n−1 (sample standard deviation), so a single sample divides by zero.
        buffer /= (data.size - 1)
        return sqrt(buffer)
    }

    /**
     * Returns the first index that holds the maximum; max() throws on an empty array.
     */
    private fun DoubleArray.argMax():Int  {
        val maxVal = this.max()
        var index= 0
        for (i in this.indices) {
            index = i
            if (this[i] == maxVal)
                break
        }
        return index
    }

}
