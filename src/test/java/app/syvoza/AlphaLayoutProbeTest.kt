/*
 * Robolectric tests for AlphaLayoutProbe, which finds where a video keeps its alpha matte beside
 * its colour picture and returns a spec with a token, normalised rectangles and a size. One path
 * reads a JSON box from the MP4 file. The other samples frames from MediaMetadataRetriever, finds
 * uniform borders, builds candidates from each frame and turns the winner into a spec. frame()
 * draws synthetic pictures, serve() registers them by time with the retriever shadow, and native
 * graphics mode keeps their pixels real.
 */
package app.syvoza

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import java.io.DataOutputStream
import java.io.FileOutputStream
import layout.TokenRects
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlphaLayoutProbeTest {

    @get:Rule val tmp = TemporaryFolder()

    /** Colour picture everywhere but [matte], which is black with a white [shape]. */
    private fun frame(w: Int, h: Int, matte: Rect, shape: Rect = Rect()): Bitmap {
        // Pixels are row-major: index i sits at x = i % w and y = i / w.
        val px = IntArray(w * h) { i ->
            val x = i % w; val y = i / w
            // The shape is tested first, so it paints white over the black matte. The fallback
            // colour varies along x and from row to row, so picture areas never read as a uniform
            // band.
            when {
                shape.contains(x, y) -> Color.WHITE
                matte.contains(x, y) -> Color.BLACK
                else -> Color.rgb(200, x * 255 / w, 40 + y % 50)
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Serves [bmp] for [path] at each fraction of a 10 s video. */
    private fun serve(path: String, fractions: DoubleArray, bmp: Bitmap) {
        val src = DataSource.toDataSource(path)
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000")
        // Frame times are in microseconds, 10000 ms × 1000 × fraction, so a fraction of 0.5 lands
        // at 5_000_000.
        for (f in fractions) ShadowMediaMetadataRetriever.addFrame(src, (10000L * 1000L * f).toLong(), bmp)
    }

    @Test fun vapBoxGivesItsRectanglesNormalised() {
        val json = """{"info":{"videoW":1000,"videoH":500,"rgbFrame":[0,0,500,500],"aFrame":[500,0,250,250]}}"""
            .toByteArray()
        val file = tmp.newFile("v.mp4")
        // The ftyp box is 16 bytes: size, type, brand and a zero. The vapc box has size 1 followed
        // by a 64-bit size covering its 16 header bytes plus the JSON.
        DataOutputStream(FileOutputStream(file)).use { out ->
            out.writeInt(16); out.writeBytes("ftypisom"); out.writeInt(0)
            // 64-bit size form for the vapc box.
            out.writeInt(1); out.writeBytes("vapc"); out.writeLong(16L + json.size); out.write(json)
        }
        // Rects are x, y, width and height divided by the video size. For rgb, 500/1000 and
        // 500/500 give 0.5 and 1. For alpha, 500, 250 and 250 over 1000 and 500 give 0.5, 0.25 and
        // 0.5. Scales are colour size over alpha size, 500/250 = 2 on each axis.
        val spec = AlphaLayoutProbe.probe(file.path)
        assertEquals("vap", spec.token)
        assertArrayEquals(floatArrayOf(0f, 0f, 0.5f, 1f), spec.rgbRect, 1e-6f)
        assertArrayEquals(floatArrayOf(0.5f, 0f, 0.25f, 0.5f), spec.alphaRect, 1e-6f)
        assertEquals(listOf(2.0, 2.0), spec.scales)
    }

    @Test fun sideBySideVideoIsVotedFromSyncFrames() {
        // The right half, from x 96 of a 192x108 frame, is the matte, so colour is the left half
        // and alpha the right, each 0.5 wide.
        serve("/videos/sbs.mp4", AlphaLayoutProbe.syncFractions,
            frame(192, 108, Rect(96, 0, 192, 108), Rect(120, 20, 170, 90)))
        val spec = AlphaLayoutProbe.probe("/videos/sbs.mp4")
        assertEquals(Side.RIGHT.tokenName, spec.token)
        assertArrayEquals(floatArrayOf(0f, 0f, 0.5f, 1f), spec.rgbRect, 1e-6f)
        assertArrayEquals(floatArrayOf(0.5f, 0f, 0.5f, 1f), spec.alphaRect, 1e-6f)
        assertEquals(192 to 108, spec.width to spec.height)
    }

    @Test fun noFramesGivesPlainSpecOfSizeZero() {
        // Nothing is registered for this path, so no frame can be read. The plain spec has no
        // alpha rect and a size of 0x0.
        val spec = AlphaLayoutProbe.probe("/videos/missing.mp4")
        assertEquals("plain", spec.token)
        assertNull(spec.alphaRect)
        assertEquals(0 to 0, spec.width to spec.height)
    }

    @Test fun identicalSyncFramesWithoutCandidatesFallBackToExactFrames() {
        val path = "/videos/intro.mp4"
        // Exact-only times show the matte's shape; the sync times show an empty matte.
        serve(path, doubleArrayOf(0.02, 0.05, 0.1), frame(192, 108, Rect(96, 0, 192, 108), Rect(120, 20, 170, 90)))
        serve(path, AlphaLayoutProbe.syncFractions, frame(192, 108, Rect(96, 0, 192, 108)))
        ShadowLog.clear()
        assertEquals(Side.RIGHT.tokenName, AlphaLayoutProbe.probe(path).token)
        assertTrue(ShadowLog.getLogsForTag("AlphaLayoutProbe").any { "sampling=exact" in it.msg })
    }

    @Test fun bandIsFoundOnEachSide() {
        // Android Rect excludes its right and bottom edges, so each matte is a band 30 wide across
        // the full 54 height, or 20 tall across the full 96 width; depth and span report those
        // numbers. The opposite side meets the coloured area and finds no band.
        val mattes = mapOf(Side.LEFT to Rect(0, 0, 30, 54), Side.RIGHT to Rect(66, 0, 96, 54),
            Side.TOP to Rect(0, 0, 96, 20), Side.BOTTOM to Rect(0, 34, 96, 54))
        val opposite = mapOf(Side.LEFT to Side.RIGHT, Side.RIGHT to Side.LEFT, Side.TOP to Side.BOTTOM, Side.BOTTOM to Side.TOP)
        for ((side, matte) in mattes) {
            val bmp = frame(96, 54, matte)
            val band = AlphaLayoutProbe.findUniformBorder(bmp, side)!!
            val isX = side == Side.LEFT || side == Side.RIGHT
            assertEquals(side.name, if (isX) 30 to 54 else 20 to 96, band.depth to band.span)
            assertNull(side.name, AlphaLayoutProbe.findUniformBorder(bmp, opposite.getValue(side)))
        }
    }

    @Test fun candidatesTellStandardCustomHalfresPlainAndNone() {
        // Five 96x54 frames give four candidates, since the empty matte yields none. A 48-wide
        // band is the standard half split, a 30-wide band (31%) is custom, and a matte whose shape
        // fills half of it on each axis is read as half resolution.
        val frames = arrayListOf(
            frame(96, 54, Rect(48, 0, 96, 54), Rect(60, 10, 80, 40)),  // standard half split
            frame(96, 54, Rect(0, 0, 30, 54), Rect(5, 10, 25, 40)),    // 31% band: custom
            frame(96, 54, Rect(24, 0, 96, 54), Rect(36, 12, 84, 39)),  // content half of each axis
            frame(96, 54, Rect()),                                     // no band: plain
            frame(96, 54, Rect(48, 0, 96, 54)),                        // empty matte: no candidate
        ).map { SampledFrame(it, 192, 108) }
        val c = AlphaLayoutProbe.buildCandidates(ArrayList(frames))
        assertEquals(listOf("alpha_right", "custom_left", "custom_halfres_right", "plain"), c.map { it.rects.tokenFor })
        assertEquals(Side.RIGHT, c[0].rects.side)
        assertNull(c[1].rects.side)
        assertArrayEquals(intArrayOf(0, 0, 30, 54), c[1].rects.alphaRect)
        // The custom rects are scaled to the 192x108 frame.
        assertArrayEquals(floatArrayOf(30 / 96f, 0f, 66 / 96f, 1f), AlphaLayoutProbe.buildLayoutSpec(c[1])!!.rgbRect, 1e-6f)
    }

    @Test fun rectangleOutsideTheFrameIsRejected() {
        // Rects are x, y, width and height. The colour rect starts at 30 and runs 70 wide, to 100,
        // past the frame width of 96, so no spec is built.
        val rects = TokenRects("custom_left", null, intArrayOf(30, 0, 70, 54), intArrayOf(0, 0, 30, 54))
        assertNull(AlphaLayoutProbe.buildLayoutSpec(LayoutCandidate(rects, 96, 54)))
    }
}
