/*
 * Filters a stream one sample at a time. The input and output histories are kept in two five-slot
 * buffers shared by every call, so state carries over between calls, including calls made with
 * different coefficients.
 */
package com.prisavio.deepmedialgorithms.dsp

/**
 * 수집된 신호를 filtering 한다
 * buffer의 사이즈는 5로 설계되었다.
 */
object Filter {
    // Filter Output Buffer
    private var xBuffer: DoubleArray = DoubleArray(5)
    private var yBuffer: DoubleArray = DoubleArray(5)

    private external fun shiftData(data: Double, buffer: DoubleArray): DoubleArray

    private external fun filterNav(
        coeffA: DoubleArray,
        coeffB: DoubleArray,
        xBuffer: DoubleArray,
        yBuffer: DoubleArray
    ): Double

    fun filter(
        data: Double,
        coeffA: DoubleArray,
        coeffB: DoubleArray
    ): Double {
        xBuffer = shiftData(data, xBuffer)
        yBuffer = shiftData(0.0, yBuffer)
        val result = filterNav(coeffA, coeffB, xBuffer, yBuffer)
        // Writes the new output into slot 0 so that the next call sees it in the output history.
        yBuffer[0] = result
        return result
    }
}
