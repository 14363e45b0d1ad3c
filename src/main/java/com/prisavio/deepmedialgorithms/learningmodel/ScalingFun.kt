/*
 * Turns lists of timestamped PPG or accelerometer readings into fixed-length, z-scored
 * FloatArrays. Each scaling function resamples one channel (sig[1] for PPG, z for acceleration)
 * with a monotone cubic spline onto evenly spaced times from the first timestamp to the last. It
 * then reflects each sample as 255 minus the value, subtracts the mean and divides by the sample
 * standard deviation. convertTensorFormat reshapes such a result into nested arrays.
 */
package com.prisavio.deepmedialgorithms.learningmodel

import com.prisavio.deepmedialgorithms.structure.DataACC
import com.prisavio.deepmedialgorithms.structure.DataPPG
import com.prisavio.deepmedialgorithms.utils.SplineInterpolator
import kotlin.math.pow
import kotlin.math.sqrt

object ScalingFun {

    fun convertTensorFormat(data: FloatArray): Array<Array<FloatArray>> {
        // The shape is [1][n][1]: one batch, n time steps and one value per step.
        val out = Array(1) { Array(data.size) { FloatArray(1) } }
        for (idx in data.indices) {
            out[0][idx][0] = data[idx]
        }
        return out
    }

    fun scaleingPPG(data: List<DataPPG>, length: Int):FloatArray {
        val buffer = interpolatePPGSig(data, length)
        val u = mean(buffer)
        val sigma = std(buffer, u)
        val out = FloatArray(buffer.size)
        for (idx in buffer.indices) {
            out[idx] = ((buffer[idx] - u) / sigma).toFloat()
        }
        return out
    }

    fun scaleingACC(data:List<DataACC>, length: Int): FloatArray {
        val buffer = interpolateSCGSig(data, length)
        val u = mean(buffer)
        val sigma = std(buffer, u)
        val out = FloatArray(buffer.size)
        for (idx in buffer.indices) {
            out[idx] = ((buffer[idx] - u) / sigma).toFloat()
        }
        return out
    }

    private fun interpolatePPGSig(data: List<DataPPG>, length: Int): FloatArray {
        val buffer = mutableListOf<DataPPG>().apply { addAll(data) }
        val timeBuffer = mutableListOf<Float>()
        for (i in buffer.indices)
            // Times are offsets from the first reading, so the spline starts at 0 and the last
            // offset sets the span.
            timeBuffer.add((buffer[i].time - (buffer[0].time)).toFloat())
        val dataBuffer = mutableListOf<Float>()
        for (i in buffer.indices)
            dataBuffer.add(buffer[i].sig[1])
        val spline = SplineInterpolator.createMonotoneCubicSpline(timeBuffer, dataBuffer)
        // Example: a last offset of 9.0 with length 10 gives a step of 1.0, sampling at 0, 1, ...,
        // 9, so both ends are hit exactly.
        val step = timeBuffer.last()/ (length - 1)
        // Each sample is reflected as 255 minus the spline value before the mean is taken.
        return FloatArray(length) { idx ->
            spline.interpolate(idx * step).let { f -> 255f - f }
        }
    }

    private fun interpolateSCGSig(data: List<DataACC>, length: Int): FloatArray {
        val buffer = mutableListOf<DataACC>().apply { addAll(data) }
        val timeBuffer = mutableListOf<Float>()
        for (i in buffer.indices)
            timeBuffer.add((buffer[i].time - (buffer[0].time)).toFloat())
        val dataBuffer = mutableListOf<Float>()
        for (i in buffer.indices)
            // Only the z axis of each reading is used.
            dataBuffer.add(buffer[i].z)
        val spline = SplineInterpolator.createMonotoneCubicSpline(timeBuffer, dataBuffer)
        val step = timeBuffer.last()/ (length - 1)
        return FloatArray(length) { idx ->
            spline.interpolate(idx * step).let { f -> 255f - f }
        }
    }

    private fun mean(data: FloatArray): Double {
        var buffer = 0.0
        for (i in data)
            buffer += i.toDouble()
        buffer /= data.size.toDouble()
        return buffer
    }

    private fun std(data: FloatArray, mean: Double): Double {
        var buffer = 0.0
        for (i in data)
            buffer += (i - mean).pow(2.0)
        // Uses an n−1 denominator, matching getStd in PPGQualityIndex.
        buffer /= (data.size - 1)
        return sqrt(buffer)
    }
}
