/*
 * Computes Butterworth IIR coefficients for low-pass, high-pass, band-pass and band-stop filters.
 * Each public method allocates an empty OpenCV Mat, hands its native address to a JNI routine that
 * fills it, then copies the first channel of rows 0 and 1 into a two-row Kotlin array.
 */
package com.prisavio.deepmedialgorithms.dsp

import org.opencv.core.Mat

/**
 * Butterworth Filter Coefficients
 */
object Butterworth {
    // Butterworth Filter
    private external fun getCoeffLowNav(
        order: Int,
        lf: Double,
        fs: Double,
        coeffs: Long
    )

    private external fun getCoeffHighNav(
        order: Int,
        lf: Double,
        fs: Double,
        coeffs: Long
    )

    private external fun getCoeffBandpassNav(
        order: Int,
        lf: Double,
        hf: Double,
        fs: Double,
        coeffs: Long
    )

    private external fun getCoeffBandstopNav(
        order: Int,
        lf: Double,
        hf: Double,
        fs: Double,
        coeffs: Long
    )

    fun getCoeffLow(order: Int, lf: Double, fs: Double): Array<DoubleArray> {
        val coeffBuffer = Mat()
        // The JNI call writes into coeffBuffer in place through its native address, so the Mat
        // must be created before the call.
        getCoeffLowNav(order ,lf, fs, coeffBuffer.nativeObjAddr)

        // The count drops an odd order to the even number below it, plus one: order 4 or 5 gives 5
        // values per row, order 3 gives 3.
        val coeffA = Array(2) { DoubleArray(order / 2 * 2 + 1) }

        val numCoeff = order / 2 * 2 + 1
        for (i in 0 until numCoeff) {
            // Mat.get returns one value per channel, and only channel 0 of each cell is kept.
            coeffA[0][i] = coeffBuffer[0, i][0]
            coeffA[1][i] = coeffBuffer[1, i][0]
        }
        return coeffA
    }

    fun getCoeffHigh(order: Int, lf: Double, fs: Double): Array<DoubleArray> {
        val coeffBuffer = Mat()
        getCoeffHighNav(order ,lf, fs, coeffBuffer.nativeObjAddr)

        val coeffA = Array(2) { DoubleArray(order / 2 * 2 + 1) }

        val numCoeff = order / 2 * 2 + 1
        for (i in 0 until numCoeff) {
            coeffA[0][i] = coeffBuffer[0, i][0]
            coeffA[1][i] = coeffBuffer[1, i][0]
        }
        return coeffA
    }

    fun getCoeffBandpass(lf: Double, hf: Double, fs: Double): Array<DoubleArray> {
        // The band filters use a fixed order of 2, so each row holds 2*2+1 = 5 coefficients.
        val order = 2
        val coeffBuffer = Mat()
        getCoeffBandpassNav(order, lf, hf, fs, coeffBuffer.nativeObjAddr)

        val coeffA = Array(2) { DoubleArray(order * 2 + 1) }

        val numCoeff = order * 2 + 1


        for (i in 0 until numCoeff) {
            coeffA[0][i] = coeffBuffer[0, i][0]
            coeffA[1][i] = coeffBuffer[1, i][0]
        }
        return coeffA

    }

    fun getCoeffBandstop(lf: Double, hf: Double, fs: Double): Array<DoubleArray> {
        val order = 2
        val coeffBuffer = Mat()
        getCoeffBandstopNav(order, lf, hf, fs, coeffBuffer.nativeObjAddr)

        val coeffA = Array(2) { DoubleArray(order * 2 + 1) }
        val numCoeff = order * 2 + 1
        for (i in 0 until numCoeff) {
            coeffA[0][i] = coeffBuffer[0, i][0]
            coeffA[1][i] = coeffBuffer[1, i][0]
        }
        return coeffA
    }
}
