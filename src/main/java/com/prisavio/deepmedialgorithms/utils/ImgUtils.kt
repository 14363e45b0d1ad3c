/*
 * Passes camera frames and OpenCV Mats held in ImgDataUtils to native routines, and turns the
 * results into bitmaps, arrays and a detection flag. Frames enter through getImgFromByteArray or
 * getImgFromImage, which fill ImgDataUtils.imgBuffer. getRGB, getFingerDetect, getByteArray and
 * getImgBitmap all read that shared buffer, so a frame must be loaded before they give results for
 * it. getJPEGFromMat encodes on a background thread and publishes the result through mIpCamCheck,
 * running one encode at a time.
 */
package com.prisavio.deepmedialgorithms.utils

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import org.opencv.core.Mat

object ImgUtils {

    /**
     * True means no encode is running. getJPEGFromMat clears it before starting its thread, and
     * the thread sets it back after posting, so calls made while it is false are dropped rather
     * than queued.
     */
    private val jpgState = AtomicBoolean(true)

    /**
     * The mutable holder stays private and is exposed read-only as mIpCamCheck, so only this
     * object can post JPEGs.
     */
    private val _mIpCamCheck = MutableLiveData<Event<ByteArray>>()
    val mIpCamCheck: LiveData<Event<ByteArray>>
        get() = _mIpCamCheck

    external fun mat2JpegNav(compression: Int, imgMatAddr: Long): ByteArray
    private external fun getImgFromByteArrayNav(
        format: Int,
        imageFormat: Int,
        preview: Int,
        frameWidth: Int,
        frameHeight: Int,
        data: ByteArray,
        imgMatAddr: Long
    )
    private external fun getImgFromImage1Nav(
        width: Int,
        height: Int,
        y: ByteBuffer,
        u: ByteBuffer,
        v: ByteBuffer,
        imgMatAddr: Long
    )
    private external fun getImgFromImage2Nav(
        width: Int,
        height: Int,
        y: ByteBuffer,
        u: ByteBuffer,
        v: ByteBuffer,
        vStride: Int,
        imgMatAddr: Long
    )
    private external fun getRGBNav(matAddrInput: Long, matAddrBuffer: Long)

    private external fun getMat2ByteArrayNav(imgMatAddr: Long, size: Int): ByteArray
    private external fun getByteArray2MatNav(data: ByteArray, imgMatAddr: Long, size: Int)

    private external fun getFingerDetectNav(
        subImgSize: Int,
        imgMatAddr: Long,
        colorRMatAddr: Long,
        colorBMatAddr: Long
    ): Boolean

    private external fun changeMat2BitmapNav(matInputAddr: Long, bitmap: Bitmap)

    /**
     * The native detector runs first and fills colorRBuffer and colorBBuffer from imgBuffer, so
     * the optional bitmaps show the same frame the returned flag was computed from.
     */
    fun getFingerDetect(bitmapActive: Boolean): Boolean {

        val fingerDetect = getFingerDetectNav(
            ImgDataUtils.subImgSize,
            ImgDataUtils.imgBuffer.nativeObjAddr,
            ImgDataUtils.colorRBuffer.nativeObjAddr,
            ImgDataUtils.colorBBuffer.nativeObjAddr
        )

        if (bitmapActive) {
            getColorRBitmap()
            getColorBBitmap()
        }

        return fingerDetect
    }

    fun getImgFromByteArray(format: Int, data: ByteArray?, bitmapState: Boolean) {
        // A null array does nothing, so both imgBuffer and imgBitmap keep the previous frame.
        data?.let {
            // The native call receives ImageFormat.NV21 and ImageFormat.YV12, plus the fixed
            // preview frame size; the buffer must match that size whatever the caller's frame is.
            getImgFromByteArrayNav(
                format,
                ImageFormat.NV21,
                ImageFormat.YV12,
                ImgDataUtils.width,
                ImgDataUtils.height,
                data,
                ImgDataUtils.imgBuffer.nativeObjAddr
            )

            if (bitmapState)
                getImgBitmap()
        }
    }

    fun getImgFromImage(format: Int, image: Image?, bitmapState: Boolean) {
        image?.let {
            // Only YUV_420_888 images with exactly three planes are converted. Any other format or
            // plane count silently leaves imgBuffer and imgBitmap unchanged.
            if (format == ImageFormat.YUV_420_888) {
                if (image.planes.size == 3) {
                    val chromaPixelStride = image.planes[1].pixelStride

                    // A pixel stride of 2 means the chroma planes are interleaved
                    if (chromaPixelStride == 2) {
                        getImgFromImage1Nav(
                            image.width,
                            image.height,
                            image.planes[0].buffer,
                            image.planes[1].buffer,
                            image.planes[2].buffer,
                            ImgDataUtils.imgBuffer.nativeObjAddr
                        )
                    } else {
                        // Only this branch passes the row stride of plane 1 to native code. The
                        // interleaved branch receives just the three buffers and the size.
                        getImgFromImage2Nav(
                            image.width,
                            image.height,
                            image.planes[0].buffer,
                            image.planes[1].buffer,
                            image.planes[2].buffer,
                            image.planes[1].rowStride,
                            ImgDataUtils.imgBuffer.nativeObjAddr
                        )
                    }
                    if (bitmapState)
                        getImgBitmap()
                }
            }
        }
    }

    fun getImgBitmap() {
        // An empty Mat, for example before the first frame arrives, is skipped so the native
        // conversion never sees zero rows or columns. imgBitmap then keeps its old contents.
        if (ImgDataUtils.imgBuffer.rows() > 0 && ImgDataUtils.imgBuffer.cols() > 0)
            changeMat2Bitmap(ImgDataUtils.imgBuffer, ImgDataUtils.imgBitmap)
    }

    private fun getColorRBitmap() {
        if (ImgDataUtils.colorRBuffer.rows() > 0 && ImgDataUtils.colorRBuffer.cols() > 0) {
            // Each call replaces the shared colorRBufferCopy with a fresh clone and draws
            // colorRBitmap from that clone, not from colorRBuffer itself.
            ImgDataUtils.colorRBufferCopy = ImgDataUtils.colorRBuffer.clone()
            ImgDataUtils.colorRBufferCopy?.let {
                changeMat2Bitmap(it, ImgDataUtils.colorRBitmap)
            }
        }
    }

    private fun getColorBBitmap() {
        if (ImgDataUtils.colorBBuffer.rows() > 0 && ImgDataUtils.colorBBuffer.cols() > 0) {
            ImgDataUtils.colorBBufferCopy = ImgDataUtils.colorBBuffer.clone()
            ImgDataUtils.colorBBufferCopy?.let {
                changeMat2Bitmap(it, ImgDataUtils.colorBBitmap)
            }
        }
    }

    /**
     * Reads the shared imgBuffer, so it returns data from whichever frame was loaded last.
     */
    fun getByteArray(size: Int): ByteArray {
        return getMat2ByteArrayNav(ImgDataUtils.imgBuffer.nativeObjAddr, size)
    }

    fun getBitmapFromByteArray(data: ByteArray, size: Int): Bitmap {
        val matBitmap = Mat()
        // The bitmap is always square. For example, size 64 gives a 64 by 64 ARGB_8888 bitmap that
        // the native code fills from data.
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

        getByteArray2MatNav(data, matBitmap.nativeObjAddr, size)
        changeMat2BitmapNav(matBitmap.nativeObjAddr, bitmap)
        // The temporary Mat is released once its pixels are in the bitmap, so its native memory
        // does not outlive the call.
        matBitmap.release()

        return bitmap
    }

    fun getRGB(): FloatArray {
        getRGBNav(ImgDataUtils.imgBuffer.nativeObjAddr, ImgDataUtils.rgbBuffer.nativeObjAddr)

        // Takes channel 0 of column 0 in rows 0, 1 and 2, in that order. rgbBuffer must therefore
        // have at least three rows after the native call.
        return floatArrayOf(
            ImgDataUtils.rgbBuffer[0, 0][0].toFloat(),
            ImgDataUtils.rgbBuffer[1, 0][0].toFloat(),
            ImgDataUtils.rgbBuffer[2, 0][0].toFloat()
        )
    }

    fun changeMat2Bitmap(inputMat: Mat, bitmap: Bitmap) {
        changeMat2BitmapNav(inputMat.nativeObjAddr, bitmap)
    }

    fun getJPEGFromMat(compression: Int, inputMat: Mat) {
        // The flag is taken atomically, so only one of two near-simultaneous callers starts.
        if (jpgState.compareAndSet(true, false)) {

            // The worker reads inputMat through its native address.
            Thread {
                // The worker reads inputMat through its native address, so the caller must keep
                // that Mat alive and unreleased until the encode finishes.
                // postValue is used because this runs on a worker thread, and each JPEG is wrapped
                // in an Event.
                _mIpCamCheck.postValue(Event(mat2JpegNav(compression, inputMat.nativeObjAddr)))

                // The flag is cleared only after the value is posted, so the next call can start a
                // new encode.
                jpgState.set(true)
            }.start()
        }
    }

}
