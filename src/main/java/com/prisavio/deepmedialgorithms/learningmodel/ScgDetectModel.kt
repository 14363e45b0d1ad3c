/*
 * Wraps a TensorFlow Lite interpreter for the bundled acc_sqi_v004 model, which is memory-mapped
 * from app assets when the instance is built. runModel feeds one input, such as the [1][n][1]
 * layout from ScalingFun.convertTensorFormat, into a 1×2 output buffer that every call reuses, and
 * returns the second value as a Double. Calls to runModel belong before releaseModel, which closes
 * the interpreter.
 */
package com.prisavio.deepmedialgorithms.learningmodel

import android.content.Context
import android.content.res.AssetFileDescriptor
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter

class ScgDetectModel(private val context: Context) {
    private var tflite: Interpreter?
    private val output:Array<FloatArray>
    init {
        tflite = getTfliteInterpreter("acc_sqi_v004.tflite")
        // Holds one row of two outputs, and each run overwrites it.
        output = Array(1) { FloatArray(2) }
    }

    fun runModel(input: Array<Array<FloatArray>>): Double {
        tflite?.run(input, output)
        // Only the value at index 1 is returned; index 0 is dropped.
        return output[0][1].toDouble()
    }

    fun releaseModel() {
        tflite?.close()
    }

    private fun getTfliteInterpreter(modelPath: String): Interpreter {
        return Interpreter(loadModelFile(context, modelPath))
    }

    /**
     * Memory-map the model file in Assets.
     */
    private fun loadModelFile(context: Context, modelPath: String): MappedByteBuffer {
        // openFd supplies the asset's offset and length inside the packaged file, so the mapping
        // covers only the model bytes.
        val fileDescriptor: AssetFileDescriptor = context.assets.openFd(modelPath)
        val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
        val fileChannel: FileChannel = inputStream.channel
        val startOffset: Long = fileDescriptor.startOffset
        val declaredLength: Long = fileDescriptor.declaredLength
        // The mapping needs an uncompressed asset, because openFd fails on compressed assets.
        // It stays valid after the stream and descriptor are closed.
        val modelBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
        inputStream.close()
        fileDescriptor.close()
        return modelBuffer
    }
}
