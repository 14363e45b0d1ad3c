/*
 * Exercises the face pipeline on the shared OpenCV image. Camera frames are oriented into
 * imgBuffer, and overlays are drawn on that buffer. The face box is cropped into a pulse signal.
 * LBP and optical-flow images come back through LiveData, and eye and landmark changes are scored
 * against a calibration. Each test paints its own frame, because all these calls read and write
 * the shared buffers in ImgDataUtils; images are BGR and bitmaps read back as RGB.
 */
package com.prisavio.deepmedialgorithms.utils

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import androidx.lifecycle.MutableLiveData
import com.prisavio.deepmedialgorithms.PrisaVioAlgorithm
import com.prisavio.deepmedialgorithms.utils.ImgFaceUtils.LANDSCAPE
import com.prisavio.deepmedialgorithms.utils.ImgFaceUtils.PORTRATE
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Scalar
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ImgFaceUtilsTest {
    @Before
    fun setUp() = PrisaVioAlgorithm.init()

    // Face box [left, top, right, bottom], right-eye centre, left-eye centre.
    private val loc = floatArrayOf(500f, 200f, 700f, 400f, 560f, 260f, 640f, 260f)
    /**
     * BGR order: blue 120, green 160, red 220, as the later bitmap check of red = 220 shows.
     */
    private val skin = Scalar(120.0, 160.0, 220.0)

    /**
     * Recreates the 720 × 1280 three-channel buffer, fills it with grey 20 and paints the face box
     * over rows 200 to 399 and columns 500 to 699, since submat ends are exclusive.
     */
    private fun frame(face: Scalar = skin) {
        ImgDataUtils.imgBuffer.create(720, 1280, CvType.CV_8UC3)
        ImgDataUtils.imgBuffer.setTo(Scalar(20.0, 20.0, 20.0))
        ImgDataUtils.imgBuffer.submat(200, 400, 500, 700).setTo(face)
    }

    /**
     * The channel values at row, column.
     */
    private fun pixel(row: Int, col: Int) = ImgDataUtils.imgBuffer[row, col]

    @Test
    fun framesAreOrientedAndDrawnOn() {
        // A bright block in the top-left corner of a dark landscape frame.
        val y = ByteArray(1280 * 720) { if (it / 1280 < 100 && it % 1280 < 100) 200.toByte() else 50 }
        // Chroma 128 is neutral, so the frame is grey; NV21 carries w × h / 2 chroma bytes.
        val nv21 = y + ByteArray(1280 * 360) { 128.toByte() }
        // A landscape frame shown in portrait becomes 720 columns by 1280 rows, and the top-left
        // block ends up at the bottom left, around row 1250 and column 50.
        ImgFaceUtils.getImgFromByteArray(ImageFormat.NV21, PORTRATE, nv21, LANDSCAPE, PORTRATE)
        assertEquals(720, ImgDataUtils.imgBuffer.cols())
        assertEquals(1280, ImgDataUtils.imgBuffer.rows())
        assertTrue(pixel(1250, 50)[0] > 150 && pixel(50, 50)[0] < 100)
        // getPixel takes x and then y, so (50, 1250) is the same spot.
        val bitmap = ImgFaceUtils.getFaceBitmap(PORTRATE)!!
        assertTrue(Color.red(bitmap.getPixel(50, 1250)) > 150)
        // Here the 1280 columns are kept, and the block lands at the top right, in columns 1180 to
        // 1279.
        ImgFaceUtils.getImgFromByteArray(ImageFormat.NV21, LANDSCAPE, nv21, LANDSCAPE, PORTRATE)
        assertEquals(1280, ImgDataUtils.imgBuffer.cols())
        assertTrue(pixel(50, 1230)[0] > 150 && pixel(50, 50)[0] < 100)

        // U and V share one array, with pixel stride 2 and w × h / 2 - 1 bytes.
        val u = ByteArray(1280 * 360 - 1) { 128.toByte() }
        val image = ImgUtilsTest.YuvImage(arrayOf(ImgUtilsTest.Plane(y, 1280, 1), ImgUtilsTest.Plane(u, 1280, 2), ImgUtilsTest.Plane(u, 1280, 2)))
        // From an Image, the portrait frame puts the block at the top right, near column 670.
        ImgFaceUtils.getImgFromImage(ImageFormat.YUV_420_888, PORTRATE, image, LANDSCAPE, PORTRATE)
        assertEquals(720, ImgDataUtils.imgBuffer.cols())
        assertTrue(pixel(50, 670)[0] > 150)
        // Landscape from an Image puts the block at the bottom right.
        ImgFaceUtils.getImgFromImage(ImageFormat.YUV_420_888, LANDSCAPE, image, LANDSCAPE, PORTRATE)
        assertTrue(pixel(670, 1230)[0] > 150 && pixel(50, 50)[0] < 100)

        frame()
        // The box's top edge, row 200, turns green; with the third flag true it turns red.
        ImgFaceUtils.drawFaceSquare(loc, true, false)
        assertArrayEquals(doubleArrayOf(0.0, 255.0, 0.0), pixel(200, 600), 0.0)
        ImgFaceUtils.drawFaceSquare(loc, true, true)
        assertArrayEquals(doubleArrayOf(0.0, 0.0, 255.0), pixel(200, 600), 0.0)
        // A live view of the 60 rows above the box, so its sum sees text drawn later.
        val above = ImgDataUtils.imgBuffer.submat(140, 200, 500, 700)
        val before = Core.sumElems(above).`val`[0]
        ImgFaceUtils.drawRTtext(loc, 72, 15)
        assertTrue(Core.sumElems(above).`val`[0] > before)
        // The point is x = 300, y = 100, so row 100, column 300 turns yellow.
        ImgFaceUtils.drawLandMark(floatArrayOf(300f, 100f), false, false)
        assertArrayEquals(doubleArrayOf(0.0, 255.0, 255.0), pixel(100, 300), 0.0)
    }

    /**
     * Column 0 of rgbBuffer, one row per channel in buffer order: B, G, R.
     */
    private fun rgb() = DoubleArray(3) { ImgDataUtils.rgbBuffer[it, 0][0] }

    @Test
    fun faceCropAndPulseSignal() {
        frame()
        // A dark band of hair across the top of the box: skin detection leaves it out of the mean.
        ImgDataUtils.imgBuffer.submat(200, 240, 500, 700).setTo(Scalar(20.0, 20.0, 20.0))
        // The crop has 100 rows, and the mean colour matches the skin because the dark band is
        // left out.
        ImgFaceUtils.cropFaceImg(loc, true, true)
        assertEquals(100, ImgDataUtils.subFaceImg.rows())
        assertArrayEquals(doubleArrayOf(120.0, 160.0, 220.0), ImgDataUtils.subFaceImg[50, 50], 0.0)
        assertEquals(220, Color.red(ImgDataUtils.subFaceBitmap.getPixel(50, 50)))
        assertArrayEquals(doubleArrayOf(120.0, 160.0, 220.0), rgb(), 0.5)
        // With both flags false, the band is averaged in and red falls below 200.
        ImgFaceUtils.cropFaceImg(loc, false, false)
        assertTrue(rgb()[2] < 200)

        // 120 frames make 4 s, with green swinging ±8 at 1.2 Hz.
        val signal = DoubleArray(120) {
            frame(Scalar(120.0, 160.0 + 8 * sin(2 * PI * 1.2 * it / 30), 220.0))
            ImgFaceUtils.cropFaceImg(loc, false, false)
            ImgFaceUtils.getPPGSig()
        }
        // The first 89 calls return 0 while history builds; only the last 30 are checked for
        // movement.
        for (i in 0 until 89) assertEquals(0.0, signal[i], 0.0)
        val window = signal.copyOfRange(90, 120)
        assertTrue(window.max() - window.min() > 1e-4)
    }

    @Test
    fun lbpAndOpticalFlowImagesArePosted() {
        frame()
        // A dark 20 × 20 spot gives LBP and optical flow something to find.
        ImgDataUtils.imgBuffer.submat(280, 300, 560, 580).setTo(Scalar(0.0, 0.0, 0.0))
        ImgFaceUtils.cropFaceImg(loc, false, false)
        val lbp = MutableLiveData<Event<Bitmap>>()
        // LBP runs on a worker and posts subLBPBitmap.
        assertEquals(ImgDataUtils.subLBPBitmap, awaitEvent(lbp) { ImgFaceUtils.getLBPImg(true, lbp) })
        // Flat skin: every neighbour equals the centre, so all eight bits are set.
        assertEquals(255.0, ImgDataUtils.subLBPImg[70, 70][0], 0.0)
        // The border pixel at (0, 0) stays 0.
        assertEquals(0.0, ImgDataUtils.subLBPImg[0, 0][0], 0.0)

        val flow = MutableLiveData<Event<Bitmap>>()
        val flow1 = MutableLiveData<Event<Bitmap>>()
        // The first flow call has no earlier frame to compare against; awaiting it lets its worker
        // finish before the second call.
        awaitEvent(flow) { ImgFaceUtils.getTVL1Img(true, 0.15, 5, flow, flow1) }
        // The dark spot moves 6 pixels to the right in the next frame.
        frame()
        ImgDataUtils.imgBuffer.submat(280, 300, 566, 586).setTo(Scalar(0.0, 0.0, 0.0))
        ImgFaceUtils.cropFaceImg(loc, false, false)
        // Once the spot has moved, the flow image spans more than 100 levels.
        assertEquals(ImgDataUtils.subTVL1Bitmap, awaitEvent(flow) { ImgFaceUtils.getTVL1Img(true, 0.15, 5, flow, flow1) })
        val range = Core.minMaxLoc(ImgDataUtils.subTVL1Img)
        assertTrue(range.maxVal - range.minVal > 100)
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun fakeFaceSignalsCompareWithTheCalibration() {
        // With true, the eye and landmark buffers are cleared, as checked below; with false, after
        // checkFaceFace, the eyes just cut become the reference, as the zero scores that follow
        // show.
        ImgFaceUtils.getCalibFakeFace(loc, true)
        frame()
        // Cuts out the eye regions; the right-eye image is 30 rows.
        ImgFaceUtils.checkFaceFace(loc, LANDSCAPE)
        assertEquals(30, ImgDataUtils.rightEyeImg.rows())
        ImgFaceUtils.getCalibFakeFace(loc, false)
        // An unchanged frame scores 0 everywhere.
        ImgFaceUtils.getFakFaceSig(loc).forEach { assertEquals(0.0, it, 1e-9) }

        // Only the left eye changes.
        ImgDataUtils.imgBuffer.submat(240, 280, 620, 660).setTo(Scalar(60.0, 90.0, 200.0))
        ImgFaceUtils.checkFaceFace(loc, LANDSCAPE)
        val changed = ImgFaceUtils.getFakFaceSig(loc)
        // The unchanged right eye scores 0, and the left eye scores above 0.1.
        assertEquals(0.0, changed[0], 1e-9)
        assertTrue(changed[1] > 0.1)
        val moved = floatArrayOf(500f, 200f, 700f, 400f, 560f, 300f, 660f, 300f)
        // Both eye centres move down by 40 and the left one right by 20; score 2 rises above 0.2
        // without a new checkFaceFace.
        assertTrue(ImgFaceUtils.getFakFaceSig(moved)[2] > 0.2)

        ImgFaceUtils.getCalibFakeFace(loc, true)
        assertEquals(0.0, Core.norm(ImgDataUtils.rightEyeBufferImg), 0.0)
        assertEquals(0.0, Core.norm(ImgDataUtils.landMarkRaidoImg), 0.0)

        frame()
        ImgFaceUtils.cropFaceImg(loc, false, false)
        // input[0] is an image 128 in size with pixels in RGB order, reversed from the BGR buffer;
        // input[1] holds a mean colour, also in RGB order.
        val input = ImgFaceUtils.getFaceFakeModelInput()
        val image = input[0] as Array<Array<Array<FloatArray>>>
        assertEquals(128, image[0].size)
        assertArrayEquals(floatArrayOf(220f, 160f, 120f), image[0][64][64], 0f)
        assertArrayEquals(floatArrayOf(220f, 160f, 120f), (input[1] as Array<FloatArray>)[0], 0.5f)
    }

    @Test
    fun chestSignalIsTheGreyLevelUnderTheFace() {
        frame()
        ImgDataUtils.imgBuffer.submat(400, 600, 500, 700).setTo(Scalar(90.0, 90.0, 90.0))
        // Rows 400 to 599 under the face box are grey 90, so the returned level is about 90; with
        // these flags, chestBuffer reads pure green at (50, 50).
        assertEquals(90.0, ImgFaceUtils.getChestRGB(loc, true, false, true), 0.5)
        assertArrayEquals(doubleArrayOf(0.0, 255.0, 0.0), ImgDataUtils.chestBuffer[50, 50], 0.0)
    }
}
