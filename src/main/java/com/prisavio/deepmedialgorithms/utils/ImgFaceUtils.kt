/*
 * Hands camera frames held in the shared ImgDataUtils OpenCV Mats to native routines that draw
 * face overlays, crop the face, check for fake faces and pull a pulse value and a chest value out
 * of the frames. Each call passes Mat native addresses, so the native side works on the shared
 * buffers in place, and results are read back from those Mats or turned into bitmaps. A frame
 * comes in through getImgFromByteArray or getImgFromImage, which fill and flip imgBuffer, and
 * later calls read imgBuffer. The LBP, optical-flow and model-input paths read subFaceImg, which
 * cropFaceImg hands to the native crop routine. LBP and TVL1 work runs on background threads, each
 * gated by its own atomic flag, and posts its bitmaps to LiveData.
 */
package com.prisavio.deepmedialgorithms.utils

import android.graphics.Bitmap
import android.media.Image
import androidx.lifecycle.MutableLiveData
import org.opencv.core.Core
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

object ImgFaceUtils {


    const val LANDSCAPE = 0
    /**
     * Only getFaceBitmap compares against PORTRATE; any other orientation value, LANDSCAPE
     * included, selects the landscape bitmap.
     */
    const val PORTRATE = 3

    /**
     * True means no LBP worker is running; getLBPImg clears it on start and its worker sets it
     * back when done.
     */
    private val checkProcess = AtomicBoolean(true)
    /**
     * Same gate as checkProcess, but for getTVL1Img, so one LBP worker and one TVL1 worker can run
     * at the same time.
     */
    private val checkProcess1 = AtomicBoolean(true)

    /**
     * When imgBuffer is empty the conversion is skipped and the chosen bitmap comes back
     * unchanged, holding whatever was last drawn into it. For example, orientation 1 is not
     * PORTRATE (3), so the landscape bitmap is filled and returned.
     */
    fun getFaceBitmap(orientation: Int): Bitmap? {
        if (ImgDataUtils.imgBuffer.rows() > 0 && ImgDataUtils.imgBuffer.cols() > 0) {
            val bitmap =
                if (orientation == PORTRATE) ImgDataUtils.faceBitmapPortrate else ImgDataUtils.faceBitmapLandscape
            ImgUtils.changeMat2Bitmap(ImgDataUtils.imgBuffer, bitmap)
        }

        return if (orientation == PORTRATE) ImgDataUtils.faceBitmapPortrate else ImgDataUtils.faceBitmapLandscape
    }

    /**
     * An empty subFaceImg is never converted, so subFaceBitmap keeps its earlier contents.
     */
    private fun getSubFaceBitmap() {
        if (ImgDataUtils.subFaceImg.rows() > 0 && ImgDataUtils.subFaceImg.cols() > 0) {
            ImgUtils.changeMat2Bitmap(ImgDataUtils.subFaceImg, ImgDataUtils.subFaceBitmap)
        }
    }

    internal fun getSubLBPBitmap() {
        if (ImgDataUtils.subLBPImg.rows() > 0 && ImgDataUtils.subLBPImg.cols() > 0) {
            ImgUtils.changeMat2Bitmap(ImgDataUtils.subLBPImg, ImgDataUtils.subLBPBitmap)
        }
    }

    /**
     * The two outputs are checked separately, so one bitmap can update while the other keeps its
     * last contents.
     */
    internal fun getSubTVL1Bitmap() {
        if (ImgDataUtils.subTVL1Img.rows() > 0 && ImgDataUtils.subTVL1Img.cols() > 0) {
            ImgUtils.changeMat2Bitmap(ImgDataUtils.subTVL1Img, ImgDataUtils.subTVL1Bitmap)
        }
        if (ImgDataUtils.subTVL1Img1.rows() > 0 && ImgDataUtils.subTVL1Img1.cols() > 0) {
            ImgUtils.changeMat2Bitmap(ImgDataUtils.subTVL1Img1, ImgDataUtils.subTVL1_1Bitmap)
        }
    }


    /**
     * Face Detection & Tracking & Fake Check
     **/
    fun drawFaceSquare(coordinate: FloatArray, fixCamParam: Boolean, fakeCheck: Boolean) {
        // Besides imgBuffer, rgbBuffer is passed too. The native call takes fakeCheck before
        // fixCamParam, the reverse of this method's parameter order.
        getFaceDetDispNav(
            coordinate,
            ImgDataUtils.imgBuffer.nativeObjAddr,
            ImgDataUtils.rgbBuffer.nativeObjAddr,
            fakeCheck, fixCamParam
        )
    }

    fun drawRTtext(coordinate: FloatArray, hr: Int, respi: Int) {
        getRTDispNav(coordinate, ImgDataUtils.imgBuffer.nativeObjAddr, hr, respi)
    }

    /**
     * A null landMarks returns before the native call, so nothing is drawn for that frame.
     */
    fun drawLandMark(landMarks: FloatArray?, fixCamParam: Boolean, fakeCheck: Boolean) {
        dispLandMarkNav(
            ImgDataUtils.imgBuffer.nativeObjAddr,
            fixCamParam, fakeCheck, landMarks ?: return
        )
    }


    /**
     * Crop Subject Face
     **/
    fun cropFaceImg(coordinate: FloatArray, skinDetect: Boolean, bitmapState: Boolean) {
        // subImgSize is passed as the resize size of the crop.
        cropFaceImgNav(
            coordinate,
            ImgDataUtils.imgBuffer.nativeObjAddr,
            ImgDataUtils.subFaceImg.nativeObjAddr,
            ImgDataUtils.rgbBuffer.nativeObjAddr,
            ImgDataUtils.subImgSize,
            skinDetect
        )
        // Bitmap conversion only happens when bitmapState is true. Otherwise the crop stays in
        // subFaceImg only.
        if (bitmapState) {
            getSubFaceBitmap()
        }
    }

    /**
     * Crop Subject LBP
     **/
    fun getLBPImg(
        bitmapState: Boolean,
        _mSubLBP: MutableLiveData<Event<Bitmap>>
    ) {
        // checkProcess lets only one LBP worker thread run at a time. A call made while one is
        // running is dropped, not queued. The flag is taken atomically, so of two callers on
        // different threads only one starts a worker.
        if (checkProcess.compareAndSet(true, false)) {
            thread(start = true) {
                cropLBPImgNav(
                    ImgDataUtils.subFaceImg.nativeObjAddr,
                    ImgDataUtils.subLBPImg.nativeObjAddr,
                    ImgDataUtils.subImgSize
                )
                // postValue is used because this runs on the worker thread. The same subLBPBitmap
                // object is posted each time, wrapped in a new Event.
                if (bitmapState) {
                    getSubLBPBitmap()
                    _mSubLBP.postValue(Event(ImgDataUtils.subLBPBitmap))
                }
                // Setting the flag back lets the next getLBPImg call start a worker. Calls made
                // before this point were dropped.
                checkProcess.set(true)
            }
        }
    }

    /**
     * Crop Subject optical flow
     **/
    fun getTVL1Img(
        bitmapState: Boolean,
        lamda: Double,
        iter: Int,
        _mSubTVL1: MutableLiveData<Event<Bitmap>>,
        _mSubTVL1_1: MutableLiveData<Event<Bitmap>>
    ) {
        // Works like the LBP gate. A call made while a TVL1 worker runs is dropped, and lamda and
        // iter from that call are not used.
        if (checkProcess1.compareAndSet(true, false)) {
            thread(start = true) {
                cropTVL1ImgNav(
                    ImgDataUtils.subFaceImg.nativeObjAddr,
                    ImgDataUtils.subTVL1Img.nativeObjAddr,
                    ImgDataUtils.subTVL1Img1.nativeObjAddr,
                    lamda, iter,
                    ImgDataUtils.subImgSize
                )
                if (bitmapState) {
                    getSubTVL1Bitmap()
                    _mSubTVL1.postValue(Event(ImgDataUtils.subTVL1Bitmap))
                    // Both optical-flow bitmaps are posted after getSubTVL1Bitmap, including one
                    // whose Mat was empty and was not refreshed.
                    _mSubTVL1_1.postValue(Event(ImgDataUtils.subTVL1_1Bitmap))
                }
                checkProcess1.set(true)
            }
        }
    }

    /**
     * Works on the same eye and landmark buffers as getFakFaceSig, with the release flag passed
     * through unchanged.
     */
    fun getCalibFakeFace(coordinate: FloatArray, release: Boolean) {
            getCalibFakeFaceNav(
                ImgDataUtils.rightEyeBufferImg.nativeObjAddr,
                ImgDataUtils.leftEyeBufferImg.nativeObjAddr,
                ImgDataUtils.rightEyeImg.nativeObjAddr,
                ImgDataUtils.leftEyeImg.nativeObjAddr,
                ImgDataUtils.landMarkRaidoImg.nativeObjAddr,
                coordinate, release
            )

    }

    /**
     * Frame height and width come from ImgDataUtils rather than from imgBuffer itself.
     */
    fun checkFaceFace(coordinate: FloatArray, orientation: Int) {
        getCheckFakeFaceNav(
            coordinate, orientation,
            ImgDataUtils.imgBuffer.nativeObjAddr,
            ImgDataUtils.rightEyeImg.nativeObjAddr,
            ImgDataUtils.leftEyeImg.nativeObjAddr,
            ImgDataUtils.height, ImgDataUtils.width
        )
    }


    /**
     * The DoubleArray made by the native routine is returned as is.
     */
    fun getFakFaceSig(coordinate: FloatArray): DoubleArray {
        return getFakFaceSigNav(
            ImgDataUtils.rightEyeBufferImg.nativeObjAddr,
            ImgDataUtils.leftEyeBufferImg.nativeObjAddr,
            ImgDataUtils.rightEyeImg.nativeObjAddr,
            ImgDataUtils.leftEyeImg.nativeObjAddr,
            ImgDataUtils.landMarkRaidoImg.nativeObjAddr,
            coordinate
        )
    }

    /**
     * The native call writes its result into mPOSSignal, and only the first channel of element (0,
     * 0) is returned as the pulse sample.
     */
    fun getPPGSig(): Double {
        getPOSMatNav(
            ImgDataUtils.mProjMtx.nativeObjAddr,
            ImgDataUtils.mPOSBuffer.nativeObjAddr,
            ImgDataUtils.mPsignal.nativeObjAddr,
            ImgDataUtils.rgbBuffer.nativeObjAddr,
            ImgDataUtils.mPOSSignal.nativeObjAddr
        )
        // Mat.get(row, col) returns one double per channel, so [0] is the first channel.
        return ImgDataUtils.mPOSSignal[0, 0][0]
    }

    fun getChestRGB(
        coordinate: FloatArray, fixCamParam: Boolean, fakeCheck: Boolean,
        respiSpotShow: Boolean
    ): Double {
        // The order matters: the chest region is first cut from imgBuffer into chestBuffer, and
        // the signal step then reads chestBuffer and writes chestSigBuffer.
        getChestImgNav(
            coordinate,
            ImgDataUtils.imgBuffer.nativeObjAddr,
            ImgDataUtils.chestBuffer.nativeObjAddr
        )

        getChestSignalNav(
            fakeCheck, fixCamParam, coordinate, respiSpotShow,
            ImgDataUtils.chestBuffer.nativeObjAddr,
            ImgDataUtils.chestSigBuffer.nativeObjAddr
        )

        // Same read-back as getPPGSig: the first channel of element (0, 0) of the native output.
        return ImgDataUtils.chestSigBuffer[0, 0][0]

    }


    fun getImgFromByteArray(
        format: Int, orientation: Int, data: ByteArray?,
        landscape: Int, portrate: Int
    ) {
        // ImgUtils fills the shared frame buffer first, then imgBuffer is flipped in place for the
        // given orientation and orientation codes.
        ImgUtils.getImgFromByteArray(format, data, false)
        flipImage1Nav(ImgDataUtils.imgBuffer.nativeObjAddr, orientation, landscape, portrate)
    }

    fun getImgFromImage(
        format: Int, orientation: Int, image: Image?,
        landscape: Int, portrate: Int
    ) {
        // Same two steps as getImgFromByteArray, but the source is an Image and a different native
        // flip is used.
        ImgUtils.getImgFromImage(format, image, false)
        flipImage2Nav(ImgDataUtils.imgBuffer.nativeObjAddr, orientation, landscape, portrate)
    }

    /**
     * The native step resizes subFaceImg into modelBuffer at 128 by 128. Each pixel's channel
     * values become floats in a batch-of-one image shaped [1][128][128][channels].
     */
    fun getFaceFakeModelInput(): Array<Any> {
        getFacefakeinputNav(
            ImgDataUtils.subFaceImg.nativeObjAddr,
            ImgDataUtils.modelBuffer.nativeObjAddr, 128
        )

        // The FloatArray(3) entries only fill the array at first; the loop below replaces each
        // with the converted pixel.
        val faceImage = Array(1) { Array(128) { Array(128) { FloatArray(3) } } }
        for (i in 0 until 128) {
            for (j in 0 until 128) {
                // For example, if pixel (5, 7) holds 0.2, 0.4, 0.6, then faceImage[0][5][7]
                // becomes floatArrayOf(0.2f, 0.4f, 0.6f).
                faceImage[0][i][j] =
                    ImgDataUtils.modelBuffer[i, j].map { v -> v.toFloat() }.toFloatArray()
            }
        }

        // One row of three floats, the per-channel mean of modelBuffer.
        val channelMean = Array(1) {
            // Core.mean returns four values; only the first three are kept.
            Core.mean(ImgDataUtils.modelBuffer).`val`
                .let { floatArrayOf(it[0].toFloat(), it[1].toFloat(), it[2].toFloat()) }
        }
        // The image comes first and the channel means second, so callers must read the inputs in
        // that order.
        return arrayOf(faceImage, channelMean)
    }

    /**
     * External declarations below are bound through JNI. Each Long is a Mat's nativeObjAddr, so
     * that Mat must stay alive during the call.
     */
    private external fun getPOSMatNav(
        matProjMtxAddr: Long, matPOSBufferAddr: Long,
        matPsignalMtxAddr: Long, matRGBAddr: Long,
        matPosSignalAddr: Long
    )

    private external fun getFaceDetDispNav(
        instLoc: FloatArray,
        matInputAddr: Long,
        matLocAddr: Long,
        fakeCheck: Boolean,
        fixCamParam: Boolean
    )

    private external fun getRTDispNav(
        instLoc: FloatArray,
        matInputAddr: Long,
        hr: Int,
        respi: Int
    )

    private external fun cropFaceImgNav(
        instLoc: FloatArray,
        matInputAddr: Long, matFaceAddr: Long, matRGBAddr: Long,
        resize: Int, skinDetect: Boolean
    )

    internal external fun cropLBPImgNav(
        matInputAddr: Long, matOutputAddr: Long,
        resize: Int
    )

    internal external fun cropTVL1ImgNav(
        matInputAddr: Long, matOutputAddr: Long, matOutput1Addr: Long,
        lamda: Double, iter: Int, resize: Int
    )

    private external fun getCalibFakeFaceNav(
        matRightEyeBufferAddr: Long, matLeftEyeBufferAddr: Long,
        matRightEyeAddr: Long, matLeftEyeAddr: Long,
        matLandMarkRaidoAddr: Long, coordinate: FloatArray, release: Boolean
    )

    private external fun getCheckFakeFaceNav(
        coordinate: FloatArray,
        orientation: Int, matInputAddr: Long, matRightEyeAddr: Long,
        matLeftEyeAddr: Long, height: Int, width: Int
    )

    private external fun getFakFaceSigNav(
        matRightEyeBufferAddr: Long,
        matLeftEyeBufferAddr: Long, matRightEyeAddr: Long,
        matLeftEyeAddr: Long, matLandMarkRaidoAddr: Long, coordinate: FloatArray
    ): DoubleArray

    private external fun flipImage1Nav(
        matInputAddr: Long,
        orientation: Int, landscape: Int, portrate: Int
    )

    private external fun flipImage2Nav(
        matInputAddr: Long,
        orientation: Int, landscape: Int, portrate: Int
    )

    private external fun getFacefakeinputNav(
        matInputAddr: Long,
        matBufferAddr: Long, mSize: Int
    )

    private external fun getChestImgNav(
        instLoc: FloatArray, matInputAddr: Long,
        chestBufferAddr: Long
    )

    private external fun getChestSignalNav(
        fakeCheck: Boolean, fixCamParam: Boolean,
        instLoc: FloatArray, respiSpotShow: Boolean, chestBufferAddr: Long,
        chestSigBuffer: Long
    )

    private external fun dispLandMarkNav(
        imgMatAddr: Long,
        fixCamParam: Boolean, fakeCheck: Boolean, landmarks: FloatArray
    )
}
