/*
 * The constructor computes the spectrum once. Native code builds the frequency axis from fs and
 * nfft and a window as long as the data, then produces the spectrum from all of these.
 */
package com.prisavio.deepmedialgorithms.dsp

class Periodogram(private val data: DoubleArray, private val fs: Float, private val nfft: Int, private val winName: String) {
    private external fun getPeriodogramNav(
        data: DoubleArray,
        freqs: DoubleArray,
        window: DoubleArray,
        fs: Float
    ): DoubleArray

    private external fun getWindow(length: Int, winName: String): DoubleArray
    private external fun getFres(fs: Float, nfft: Int): DoubleArray

    val freqs: DoubleArray
    val window: DoubleArray
    val spectrum: DoubleArray

    init {
        freqs = getFres(fs, nfft)
        window = getWindow(data.size, winName)
        spectrum = getPeriodogramNav(data, freqs, window, fs)
    }

    val maxIndex : Int get(){
        val maxVal = spectrum.maxOrNull()
        return if(maxVal != null){
            // The result is the first index holding the maximum, and an empty spectrum gives 0.
            spectrum.indexOfFirst { it == maxVal }
        }else{
            0
        }
    }
}
