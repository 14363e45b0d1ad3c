/*
 * Estimates a Welch spectrum. The signal is cut into segments of dataLength samples, spaced
 * according to the overlap percent, and each segment gets its own Periodogram. The spectra are
 * then averaged bin by bin, and the frequency axis is taken from the first segment.
 */
package com.prisavio.deepmedialgorithms.dsp

class WelchSpectrum(private val data: DoubleArray,
                    private val dataLength: Int,
                    private val overlap: Int,
                    private val fs: Float,
                    private val nfft: Int,
                    private val winName: String) {
    val spectrum: DoubleArray
    val freqs: DoubleArray

    private fun getDataMtx(data: DoubleArray,  dataLength: Int, overlap: Int): ArrayList<DoubleArray>{
        val dataMtx = ArrayList<DoubleArray>()
        if (data.size != dataLength){
            // overlap is given in percent
            val step = dataLength * (100 - overlap) / 100
            // For example, dataLength 256 and overlap 50 give a step of 128, and 1024 samples then
            // yield (1024-256)/128+1 = 7 segments.
            if (step > 1){
                // Every window that fits, including the one at the last valid offset.
                val length = (data.size - dataLength) / step + 1
                for (i in 0 until length){
                    // Each segment holds dataLength samples.
                    val buffer = data.sliceArray(i * step until i * step + dataLength)
                    dataMtx.add(buffer)
                }
            }
            else {
                // When the step is 1 or less, the code falls back to a single segment made of the
                // first dataLength samples.
                val buffer = data.sliceArray(0 until dataLength)
                dataMtx.add(buffer)
            }
        }
        else
            dataMtx.add(data)

        return dataMtx
    }

    private fun getWelchSpectrum(spectrums: ArrayList<DoubleArray>): DoubleArray{
        // The sum has nfft/2+1 bins, so no periodogram spectrum may be longer than that.
        val welch = DoubleArray(nfft / 2 + 1)
        for (i in spectrums.indices){
            for (j in spectrums[i].indices){
                welch[j] += spectrums[i][j]
            }
        }
        return welch.map{it / spectrums.size}.toDoubleArray()
    }

    init {
        val dataMtx = getDataMtx(data, dataLength, overlap)
        val spectrums = ArrayList<DoubleArray>()
        val freq = ArrayList<DoubleArray>()
        for(i in dataMtx.indices){
            val periodogram = Periodogram(dataMtx[i],fs,nfft,winName)
            spectrums.add(periodogram.spectrum)
            freq.add(periodogram.freqs)
        }
        spectrum = getWelchSpectrum(spectrums)
        freqs = freq.first()
    }

}
