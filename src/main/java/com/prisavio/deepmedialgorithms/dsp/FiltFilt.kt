/*
 * A thin entry point that passes two coefficient arrays and a signal to a native routine and
 * returns its array.
 */
package com.prisavio.deepmedialgorithms.dsp

object FiltFilt {

    private external fun filtfiltNav(
        coeffA: DoubleArray,
        coeffB: DoubleArray,
        data: DoubleArray
    ): DoubleArray

    fun getFiltfilt(
        coeffA: DoubleArray,
        coeffB: DoubleArray,
        data: DoubleArray
    ): DoubleArray {
        return filtfiltNav(coeffA, coeffB, data)
    }
}
