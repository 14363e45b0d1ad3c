/*
 * Computes heart-rate-variability statistics from an array of RR intervals: each public function
 * returns 0.0 for a null array and otherwise hands the array to its matching native function,
 * which does the whole calculation.
 */
package com.prisavio.deepmedialgorithms.algorithmlocal

object HrvSignalCal {
    /**
     * These are implemented in native code through JNI, so calling one before a library that
     * provides it is loaded throws UnsatisfiedLinkError.
     */
    private external fun meanRRNav(rrSIG: DoubleArray): Double
    private external fun meanHRNav(rrSIG: DoubleArray): Double
    private external fun SDSDNav(rrSIG: DoubleArray): Double
    private external fun SDNNNav(rrSIG: DoubleArray): Double
    private external fun RMSSDNav(rrSIG: DoubleArray): Double
    private external fun pNN20Nav(rrSIG: DoubleArray): Double
    private external fun pNN50Nav(rrSIG: DoubleArray): Double

    fun meanRR(signal: DoubleArray?): Double {
        return signal?.let { meanRRNav(it) } ?: 0.0
    }

    fun meanHR(signal: DoubleArray?): Double {
        return signal?.let { meanHRNav(it) } ?: 0.0
    }

    fun SDSD(signal: DoubleArray?): Double {
        return signal?.let { SDSDNav(it) } ?: 0.0
    }

    fun SDNN(signal: DoubleArray?): Double {
        return signal?.let { SDNNNav(it) } ?: 0.0
    }

    fun RMSSD(signal: DoubleArray?): Double {
        return signal?.let { RMSSDNav(it) } ?: 0.0
    }

    fun pNN20(signal: DoubleArray?): Double {
        return signal?.let { pNN20Nav(it) } ?: 0.0
    }

    fun pNN50(signal: DoubleArray?): Double {
        return signal?.let { pNN50Nav(it) } ?: 0.0
    }
}
