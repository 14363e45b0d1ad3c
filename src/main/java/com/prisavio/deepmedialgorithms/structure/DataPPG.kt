/*
 * Pairs a float array of samples with one Long time.
 */
package com.prisavio.deepmedialgorithms.structure

class DataPPG(val sig: FloatArray, val time: Long)  {
}
