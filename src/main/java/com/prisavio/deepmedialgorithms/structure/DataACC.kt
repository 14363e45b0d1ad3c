/*
 * Immutable holder pairing three float values with a Long time.
 */
package com.prisavio.deepmedialgorithms.structure

class DataACC(val x: Float, val y: Float, val z: Float, val time: Long)
