/*
 * Tests ImgUtils on frames of a known colour. NV21, YV12, JPEG and YUV_420_888 input must all
 * leave imgBuffer holding the same BGR colour, and finger detection must need a red-dominant
 * frame. It also turns frames into raw bytes, bitmaps and JPEG, and checks that CamDataConv
 * packets survive a round trip. Image and Image.Plane are faked so YUV_420_888 layouts can be
 * built by hand, and awaitEvent waits for results posted from a worker thread.
 */
package com.prisavio.deepmedialgorithms.utils

import android.graphics.Color
import android.graphics.ImageFormat
import android.media.Image
import android.os.Looper
import androidx.lifecycle.LiveData
import com.prisavio.deepmedialgorithms.PrisaVioAlgorithm
import com.prisavio.deepmedialgorithms.structure.DataPPG
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Scalar
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class ImgUtilsTest {
    @Before
    fun setUp() = PrisaVioAlgorithm.init()

    private val w = 1280
    private val h = 720
    // Y 100, U 90, V 170: BT.601 video range gives BGR near (21, 79, 165).
    private val y = ByteArray(w * h) { 100 }

    /**
     * Checks two opposite corners and one inside point; for example, R = 1.164 × (100 - 16) +
     * 1.596 × (170 - 128) ≈ 164.8.
     */
    private fun assertFrameColour(b: Int, g: Int, r: Int, tolerance: Double) {
        for (point in listOf(intArrayOf(0, 0), intArrayOf(h - 1, w - 1), intArrayOf(300, 700))) {
            assertArrayEquals(doubleArrayOf(b.toDouble(), g.toDouble(), r.toDouble()),
                ImgDataUtils.imgBuffer[point[0], point[1]], tolerance)
        }
    }

    /**
     * Bitmaps give RGB values, and 2 levels of rounding are allowed.
     */
    private fun assertPixel(bitmapPixel: Int, r: Int, g: Int, b: Int) {
        assertEquals(r.toDouble(), Color.red(bitmapPixel).toDouble(), 2.0)
        assertEquals(g.toDouble(), Color.green(bitmapPixel).toDouble(), 2.0)
        assertEquals(b.toDouble(), Color.blue(bitmapPixel).toDouble(), 2.0)
    }

    /**
     * Each getBuffer call makes a new direct buffer rewound to position 0, so every read starts at
     * the first byte whatever an earlier read consumed.
     */
    internal class Plane(private val data: ByteArray, private val rowStride: Int, private val pixelStride: Int) :
        Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = ByteBuffer.allocateDirect(data.size).put(data).apply { rewind() }
    }

    /**
     * The size is fixed at 1280 × 720, and the spread in getPlanes copies the planes into a new
     * array on each call.
     */
    internal class YuvImage(private val planes: Array<Plane>) : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = 1280
        override fun getHeight() = 720
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Image.Plane> = arrayOf(*planes)
        override fun close() {}
    }

    @Test
    fun framesOfEachFormatFillTheImageBuffer() {
        // NV21 is Y followed by interleaved V and U with V first, so even bytes are 170 and odd
        // bytes 90.
        val nv21 = y + ByteArray(w * h / 2) { if (it % 2 == 0) 170.toByte() else 90 }
        // Called with true, and imgBitmap is read back next.
        ImgUtils.getImgFromByteArray(ImageFormat.NV21, nv21, true)
        assertFrameColour(21, 79, 165, 3.0)
        assertPixel(ImgDataUtils.imgBitmap.getPixel(640, 360), 165, 79, 21)

        // Blacked out between formats, so a call that writes nothing fails the check.
        ImgDataUtils.imgBuffer.setTo(Scalar(0.0, 0.0, 0.0))
        // YV12 is Y, then the whole V plane, then the U plane, each of the chroma planes w × h / 4
        // bytes.
        val yv12 = y + ByteArray(w * h / 4) { 170.toByte() } + ByteArray(w * h / 4) { 90 }
        ImgUtils.getImgFromByteArray(ImageFormat.YV12, yv12, false)
        assertFrameColour(21, 79, 165, 3.0)
        // With a JPEG of zeros, the colour from the YV12 frame is still in place afterwards.
        ImgUtils.getImgFromByteArray(ImageFormat.JPEG, ByteArray(w * h * 3 / 2), false)
        assertFrameColour(21, 79, 165, 3.0)

        ImgDataUtils.imgBuffer.setTo(Scalar(0.0, 0.0, 0.0))
        // Two views of one interleaved layout with pixel stride 2, each w × h / 2 - 1 bytes: U
        // starts at 90 and V at 170.
        val u = ByteArray(w * h / 2 - 1) { if (it % 2 == 0) 90 else 170.toByte() }
        val v = ByteArray(w * h / 2 - 1) { if (it % 2 == 0) 170.toByte() else 90 }
        ImgUtils.getImgFromImage(ImageFormat.YUV_420_888, YuvImage(arrayOf(Plane(y, w, 1), Plane(u, w, 2), Plane(v, w, 2))), false)
        assertFrameColour(21, 79, 165, 3.0)

        // Planar chroma with padded rows: only w / 2 bytes of each 656-byte row are pixels.
        ImgDataUtils.imgBuffer.setTo(Scalar(0.0, 0.0, 0.0))
        val stride = 656
        // Pixel stride 1, with chroma rows 656 bytes apart: 640 bytes of value, then 16 of
        // padding.
        val uPlanar = ByteArray(stride * h / 2) { if (it % stride < w / 2) 90 else 0 }
        val vPlanar = ByteArray(stride * h / 2) { if (it % stride < w / 2) 170.toByte() else 0 }
        ImgUtils.getImgFromImage(ImageFormat.YUV_420_888,
            YuvImage(arrayOf(Plane(y, w, 1), Plane(uPlanar, stride, 1), Plane(vPlanar, stride, 1))), false)
        assertFrameColour(21, 79, 165, 3.0)
    }

    @Test
    fun fingerDetectionNeedsADominantRed() {
        // Red 200 over green 30 and blue 20 counts as a finger; colorRBitmap shows the red channel
        // as grey 200, and colorBBitmap shows blue 20 in the blue channel only.
        ImgDataUtils.imgBuffer.setTo(Scalar(20.0, 30.0, 200.0))
        assertTrue(ImgUtils.getFingerDetect(true))
        assertPixel(ImgDataUtils.colorRBitmap.getPixel(5, 5), 200, 200, 200)
        assertPixel(ImgDataUtils.colorBBitmap.getPixel(5, 5), 0, 0, 20)
        // Equal channels are not detected as a finger.
        ImgDataUtils.imgBuffer.setTo(Scalar(100.0, 100.0, 100.0))
        assertFalse(ImgUtils.getFingerDetect(false))
    }

    @Test
    fun frameBytesMeanColourAndJpeg() {
        ImgDataUtils.imgBuffer.setTo(Scalar(10.0, 120.0, 230.0))
        // 10 × 10 pixels × 3 channels = 300 bytes.
        val bytes = ImgUtils.getByteArray(10)
        assertEquals(300, bytes.size)
        // Decodes back to RGB (230, 120, 10) from BGR (10, 120, 230).
        assertPixel(ImgUtils.getBitmapFromByteArray(bytes, 10).getPixel(3, 7), 230, 120, 10)
        // getRGB returns the channel means in buffer order.
        assertArrayEquals(floatArrayOf(10f, 120f, 230f), ImgUtils.getRGB(), 1e-3f)

        // The JPEG arrives through mIpCamCheck and starts with the start-of-image marker FF D8.
        val jpeg = awaitEvent(ImgUtils.mIpCamCheck) { ImgUtils.getJPEGFromMat(90, ImgDataUtils.imgBuffer) }
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(0xD8.toByte(), jpeg[1])
        // A later observer gets the same event, already handled.
        val later = ArrayList<ByteArray>()
        ImgUtils.mIpCamCheck.observeForever(EventObserver { later.add(it) })
        assertTrue(later.isEmpty())
    }

    @Test
    fun ipCameraPacketsRoundTrip() {
        ImgDataUtils.imgBuffer.setTo(Scalar(40.0, 80.0, 160.0))
        val acc = arrayOf(floatArrayOf(0.1f, 0.2f), floatArrayOf(1f, 2f), floatArrayOf(-9.8f, 9.8f))
        // The packet holds the 10 × 10 image bytes, the PPG values, three accelerometer arrays and
        // 42.
        val packet = CamDataConv.setDataArrange(ImgUtils.getByteArray(10), DataPPG(floatArrayOf(0f, 0.7f), 0), acc, 42)!!
        // Unpacking returns the image, PPG value index 1 (0.7), the arrays, 42 and a true state.
        val data = CamDataConv.getDataArrange(packet, 10)
        assertPixel(data.bitmap.getPixel(4, 4), 160, 80, 40)
        assertEquals(0.7f, data.PPGSig)
        for (i in 0 until 3) assertArrayEquals(acc[i], data.accSig[i], 0f)
        assertEquals(42, data.dataLen)
        assertTrue(data.state)

        // A packet three bytes short gives a false state, PPG 0 and empty arrays.
        val cut = CamDataConv.getDataArrange(packet.copyOf(packet.size - 3), 10)
        assertFalse(cut.state)
        assertEquals(0f, cut.PPGSig)
        assertEquals(0, cut.accSig[0].size)
        // A null image or null accelerometer data gives no packet.
        assertNull(CamDataConv.setDataArrange(null, DataPPG(floatArrayOf(0f, 0.7f), 0), acc, 42))
        assertNull(CamDataConv.setDataArrange(ByteArray(300), DataPPG(floatArrayOf(0f, 0.7f), 0), null, 42))
    }
}

// Starts the worker once and waits for what it posts.
internal fun <T> awaitEvent(data: LiveData<Event<T>>, start: () -> Unit): T {
    val received = ArrayList<T>()
    val observer = EventObserver<T> { received.add(it) }
    data.observeForever(observer)
    // Threads alive before start; the ones that are new afterwards are the workers to wait for.
    val before = Thread.getAllStackTraces().keys
    start()
    val workers = Thread.getAllStackTraces().keys - before
    // Polls for up to 10 s; idling the main looper lets posted values reach the observer.
    val end = System.currentTimeMillis() + 10000
    while (received.isEmpty() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    // The worker frees its single-flight flag after posting; the next call must find it free.
    workers.forEach { it.join(10000) }
    data.removeObserver(observer)
    // single fails if no event, or more than one, arrived.
    return received.single()
}
