/*
 * Keeps a byte array with its column and row counts as read-only properties.
 */
package com.prisavio.deepmedialgorithms.structure

class DataMatImg(mByteArray: ByteArray, mCol: Int, mRow: Int) {
    val byteArray : ByteArray = mByteArray
    val col : Int = mCol
    val row : Int = mRow
}
