package com.prisavio.deepmedialgorithms.algorithmlocal

import java.util.LinkedList
import kotlin.math.abs

/**
 * Returns an empty list when no sample qualifies or the signal is empty.
 */
object Peaks {
    /**
     * Indices, ascending, of samples above their neighbours and at least height; tallest first, a
     * peak nearer than distance samples to a kept one is dropped.
     */
    fun findPeaks(signal: DoubleArray, distance: Int, height: Double): LinkedList<Int> {
        val candidates = signal.indices.filter {
            // Strict comparisons mean a flat top of two equal samples is never a candidate; the
            // first and last samples only need to beat their one neighbour.
            signal[it] >= height && (it == 0 || signal[it] > signal[it - 1]) &&
                (it == signal.size - 1 || signal[it] > signal[it + 1])
        }
        val peaks = ArrayList<Int>()
        // The sort is stable, so among equal heights the earlier index wins.
        for (i in candidates.sortedByDescending { signal[it] }) {
            if (peaks.none { abs(it - i) < distance }) peaks.add(i)
        }
        return LinkedList(peaks.sorted())
    }

    /**
     * An empty signal gives 0, which is not a valid index.
     */
    fun imin(signal: DoubleArray): Int = signal.indices.minByOrNull { signal[it] } ?: 0
}
