/*
 * Holds one float reading, backtick-named since val is a keyword, and a time.
 */
package com.prisavio.deepmedialgorithms.structure

class DataPROXI(val `val`: Float, val time: Long)
