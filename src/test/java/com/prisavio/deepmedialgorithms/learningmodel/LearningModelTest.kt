/*
 * Tests the model input path. ScalingFun resamples one channel of PPG or accelerometer samples to
 * a set length and standardizes it. convertTensorFormat wraps the values in a one-batch tensor.
 * The two detect models load their assets through the application and run on such a tensor.
 */
package com.prisavio.deepmedialgorithms.learningmodel

import com.prisavio.deepmedialgorithms.PrisaVioAlgorithm
import com.prisavio.deepmedialgorithms.structure.DataACC
import com.prisavio.deepmedialgorithms.structure.DataPPG
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class LearningModelTest {
    @Before
    fun setUp() = PrisaVioAlgorithm.init()

    /**
     * Standardized here means the requested length, mean 0, and standard deviation 1 with an n - 1
     * divisor.
     */
    private fun assertStandardized(values: FloatArray, length: Int) {
        assertEquals(length, values.size)
        val mean = values.average()
        assertEquals(0.0, mean, 1e-5)
        assertEquals(1.0, sqrt(values.sumOf { (it - mean) * (it - mean) } / (length - 1)), 1e-4)
    }

    @Test
    fun scalingResamplesAndStandardizesTheRightChannel() {
        // Channel 0 and the x axis are constant: a wrong channel would give no spread at all.
        val ppg = List(40) { DataPPG(floatArrayOf(1f, 100f + 20 * sin(it * 0.3f), 5f), 1000L + it * 33) }
        assertStandardized(ScalingFun.scaleingPPG(ppg, 64), 64)
        // Only z varies; 40 samples 10 ms apart are resampled to 50.
        val acc = List(40) { DataACC(2f, 2f, sin(it * 0.5f), 1000L + it * 10) }
        assertStandardized(ScalingFun.scaleingACC(acc, 50), 50)
        // Shape [1][n][1], so tensor[0][1][0] holds the second value.
        val tensor = ScalingFun.convertTensorFormat(floatArrayOf(1f, 2f, 3f))
        assertEquals(1, tensor.size)
        assertEquals(3, tensor[0].size)
        assertEquals(2f, tensor[0][1][0])
    }

    @Test
    fun qualityModelsLoadTheirAssetsAndRun() {
        val input = ScalingFun.convertTensorFormat(floatArrayOf(0.5f, 1.5f, 1f))
        // 1 / (1 + e^-1) ≈ 0.7311; both models must give it for this input.
        val expected = 1.0 / (1.0 + exp(-1.0))
        val sqi = SqiDetectModel(RuntimeEnvironment.getApplication())
        assertEquals(expected, sqi.runModel(input), 1e-6)
        // Each model is released after its run.
        sqi.releaseModel()
        val scg = ScgDetectModel(RuntimeEnvironment.getApplication())
        assertEquals(expected, scg.runModel(input), 1e-6)
        scg.releaseModel()
    }
}
