/*
 * Packs an image byte array, one PPG value and three acc float arrays into one byte array through
 * native functions. It also unpacks such an array into a Bitmap, the signals and a record-length
 * state. The unpacking path reads each part from the same array through a separate native call.
 */
package com.prisavio.deepmedialgorithms.utils

import android.graphics.Bitmap
import com.prisavio.deepmedialgorithms.structure.DataPPG

object CamDataConv {
    private external fun setDataArrangeNav(ppg: Float, img: ByteArray, accX: FloatArray, accY: FloatArray, accZ: FloatArray, recLen: Int): ByteArray
    private external fun getBitmapNav(byteArray: ByteArray, bitmap: Bitmap, bitmapSize: Int)
    private external fun getPPGSigNav(byteArray: ByteArray): Float
    private external fun getACCSigNav(byteArray: ByteArray): Array<FloatArray>
    private external fun getRecLenNav(byteArray: ByteArray): IntArray

    /**
     * Returns null unless img, ppg and acc are all non-null. Otherwise it reads only ppg.sig[1]
     * and acc rows 0 to 2, so sig needs at least two entries and acc at least three.
     */
    fun setDataArrange(img: ByteArray?, ppg: DataPPG?, acc: Array<FloatArray>?, recLen: Int) : ByteArray? {
        var result: ByteArray? = null
        if (img != null) {
            if (ppg != null) {
                if (acc != null) {
                    result = setDataArrangeNav(ppg.sig[1], img, acc[0], acc[1], acc[2], recLen)
                }
            }
        }
        return result
    }

    fun getDataArrange(byteArray: ByteArray, bitmapSize: Int): DataStruct {
        // Allocates a square ARGB_8888 bitmap of bitmapSize per side for getBitmapNav to fill.
        val bitmap : Bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
        getBitmapNav(byteArray, bitmap, bitmapSize)
        val state : IntArray = getRecLenNav(byteArray)
        // state[0] becomes dataLen, and the flag is true only when state[1] equals 1.
        return DataStruct(bitmap, getPPGSigNav(byteArray), getACCSigNav(byteArray), state[0], state[1] == 1)
    }

    class DataStruct(val bitmap: Bitmap, val PPGSig: Float, val accSig: Array<FloatArray>, val dataLen: Int, val state : Boolean)
}
