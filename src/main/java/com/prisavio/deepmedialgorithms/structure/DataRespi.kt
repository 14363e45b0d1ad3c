/*
 * Holds one respi Double value together with its Long time.
 */
package com.prisavio.deepmedialgorithms.structure

class DataRespi(val respi: Double, val time: Long)
