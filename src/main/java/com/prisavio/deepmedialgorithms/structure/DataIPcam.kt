/*
 * Bundles a Bitmap, one PPG float and three float arrays.
 */
package com.prisavio.deepmedialgorithms.structure

import android.graphics.Bitmap

class DataIPcam(val img: Bitmap, val PPG: Float, val accX: FloatArray, val accY: FloatArray, val accZ: FloatArray)
