// Stand-in for TensorFlow Lite's Interpreter, whose runtime ships only for Android: it does not
// read the model. run() writes [1 - p, p] for a [1][n][1] input, p the logistic of its mean.
package org.tensorflow.lite

import java.nio.ByteBuffer
import kotlin.math.exp

class Interpreter(private val model: ByteBuffer) {
    fun run(input: Any, output: Any) {
        @Suppress("UNCHECKED_CAST")
        val p = 1.0 / (1.0 + exp(-(input as Array<Array<FloatArray>>)[0].flatMap { it.asList() }.average()))
        @Suppress("UNCHECKED_CAST")
        val result = (output as Array<FloatArray>)[0]
        result[0] = (1 - p).toFloat()
        result[1] = p.toFloat()
    }

    /**
     * Empty in this stub, unlike TensorFlow Lite, whose close releases native resources.
     */
    fun close() {}
}
