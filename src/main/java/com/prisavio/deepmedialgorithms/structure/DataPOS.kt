/*
 * Pairs a POS value and a filtPOS value with a Long time.
 */
package com.prisavio.deepmedialgorithms.structure

class DataPOS(val POS: Double, val filtPOS: Double, val time: Long)
