/*
 * Estimates heart and breathing rates in cycles per minute from a signal sampled at 30 Hz. Each
 * estimate band-pass filters the signal with zero-phase filtering, then multiplies the
 * periodogram's peak frequency by 60. The filter coefficients are built once and shared by all
 * calls.
 */
package com.prisavio.deepmedialgorithms.algorithmlocal

import com.prisavio.deepmedialgorithms.dsp.Butterworth
import com.prisavio.deepmedialgorithms.dsp.FiltFilt
import com.prisavio.deepmedialgorithms.dsp.Periodogram

object RealTimeBioSig {
    private val coeff0 = Butterworth.getCoeffBandpass(0.8, 2.0, 30.0)
    /**
     * The passband of 0.08–0.5 Hz covers 4.8 to 30 breaths per minute.
     */
    private val coeff1 = Butterworth.getCoeffBandpass(0.08, 0.5, 30.0)
    fun getHR(data: DoubleArray): Double {
        val filtData = FiltFilt.getFiltfilt(coeff0[0], coeff0[1], data)
        return 60.0 * getMaxFreq(filtData, 30.0f)
    }

    fun getRESIP(data: DoubleArray): Double {
        var result = 0.0
        // Empty data, or a signal whose range is 0.0005 or less, returns 0.0.
        data.maxOrNull()?.let { upper ->
            data.minOrNull()?.let { lower ->
                // Skip flat signals
                if (upper - lower > 0.0005) {
                    val filtData = FiltFilt.getFiltfilt(coeff1[0], coeff1[1], data)
                    result = 60.0 * getMaxFreq(filtData, 30.0f)
                }
            }
        }
        return result
    }

    private fun getMaxFreq(signal: DoubleArray, sRate: Float): Double {
        val periodogram = Periodogram(signal, sRate, 1024, "hamming")
        return periodogram.freqs[periodogram.maxIndex]
    }
}
