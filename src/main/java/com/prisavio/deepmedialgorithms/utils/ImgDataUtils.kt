/*
 * Holds one shared set of preallocated OpenCV matrices, Android bitmaps and result fields, sized
 * to a 1280x720 preview, 100x100 crops and a 90-sample temporal window. Being an object, every
 * caller reads and writes the same instances. Nothing here locks them, and the matrices and
 * bitmaps are allocated once, when the object is first touched.
 */
package com.prisavio.deepmedialgorithms.utils

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object ImgDataUtils {
    const val width: Int = 1280 //预览分辨率: width*height
    const val height: Int = 720
    /**
     * Sets the column count of mPsignal and mPOSBuffer, so each row holds 90 samples.
     */
    const val winLen: Int = 90 // window size of temporal

    val subImgSize = 100
    /**
     * Mat takes rows first, so this is 720 rows by 1280 columns with three 8-bit channels.
     */
    val imgBuffer: Mat = Mat.zeros(height, width, CvType.CV_8UC3)
    val rgbBuffer: Mat = Mat.zeros(3, 1, CvType.CV_32FC1)

    val subFaceImg = Mat(subImgSize, subImgSize, CvType.CV_8UC3)
    val rightEyeBufferImg: Mat = Mat.zeros(30, 30, CvType.CV_64FC3)
    val leftEyeBufferImg: Mat = Mat.zeros(30, 30, CvType.CV_64FC3)
    val rightEyeImg: Mat = Mat.zeros(1, 1, CvType.CV_64FC3)
    val leftEyeImg: Mat = Mat.zeros(1, 1, CvType.CV_64FC3)
    val landMarkRaidoImg: Mat = Mat.zeros(1, 3, CvType.CV_64FC1)
    val subLBPImg = Mat(subImgSize, subImgSize, CvType.CV_8UC1)
    val subTVL1Img = Mat(subImgSize, subImgSize, CvType.CV_8UC1)
    val subTVL1Img1 = Mat(subImgSize, subImgSize, CvType.CV_8UC1)
    val modelBuffer = Mat(128, 128, CvType.CV_8UC3)
    /**
     * The floats fill row-major: row 0 is -1, 1, 0 and row 1 is 1, 1, -2. Three columns match the
     * three rows of mPOSBuffer, so their product would have 2 rows and 90 columns.
     */
    val mProjMtx = Mat(2, 3, CvType.CV_32FC1).apply { put(0,0, floatArrayOf(-1.0f,1.0f, 0.0f, 1.0f, 1.0f, -2.0f)) }
    val mPOSSignal = Mat.zeros(1, 1, CvType.CV_32FC1)
    val mPsignal = Mat.zeros(1, winLen, CvType.CV_32FC1)
    val mPOSBuffer = Mat.zeros(3, winLen, CvType.CV_32FC1)

    var colorRBuffer: Mat = Mat.zeros(subImgSize, subImgSize, CvType.CV_8UC1)
    var colorBBuffer: Mat = Mat.zeros(subImgSize, subImgSize, CvType.CV_8UC3)
    /**
     * These start null and stay null until assigned, so readers must check for null.
     */
    var colorRBufferCopy: Mat? = null
    var colorBBufferCopy: Mat? = null
    var heartRate = 0
    var respiRatory = 0

    var chestBuffer: Mat = Mat.zeros(subImgSize, subImgSize, CvType.CV_8UC3)
    var chestSigBuffer: Mat = Mat.zeros(1, 1, CvType.CV_32FC1)

    /**
     * These lists have no size cap here, so they grow with every value added.
     */
    val bufferR = ArrayList<Double>()
    val bufferB = ArrayList<Double>()


    /**
     * ARGB_8888 uses 4 bytes per pixel, so 1280x720 takes 3,686,400 bytes.
     */
    val imgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val colorRBitmap = Bitmap.createBitmap(subImgSize, subImgSize, Bitmap.Config.ARGB_8888)
    val colorBBitmap = Bitmap.createBitmap(subImgSize, subImgSize, Bitmap.Config.ARGB_8888)
    /**
     * Width and height are swapped here, giving a 720-wide, 1280-tall bitmap for the portrait
     * orientation.
     */
    val faceBitmapPortrate = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888)
    val faceBitmapLandscape = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val subFaceBitmap = Bitmap.createBitmap(subImgSize, subImgSize, Bitmap.Config.ARGB_8888)

    val subLBPBitmap = Bitmap.createBitmap(subImgSize, subImgSize, Bitmap.Config.ARGB_8888)
    val subTVL1Bitmap = Bitmap.createBitmap(subImgSize, subImgSize, Bitmap.Config.ARGB_8888)
    val subTVL1_1Bitmap = Bitmap.createBitmap(subImgSize, subImgSize, Bitmap.Config.ARGB_8888)
}
