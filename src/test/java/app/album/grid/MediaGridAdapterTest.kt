/*
 * Tests a media grid adapter inside a RecyclerView that is measured and laid out under Robolectric
 * with native graphics, covering thumbnails, selection badges, taps, load cancellation and layout
 * rules. Images are served through the shadow content resolver as PNG bytes, or as one undecodable
 * byte, behind a latch. Videos come from frames registered with the metadata retriever. drain()
 * pumps the main looper until the loader's scope has no child jobs, so assertions after it see
 * finished loads. What a cell shows is read from pixel (0,0) of its drawable, or by drawing the
 * whole cell into a bitmap.
 */
package app.album.grid

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.View.MeasureSpec.EXACTLY
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.AlbumPickerCoreTheme
import io.trtc.tuikit.albumpickercore.api.AlbumPickerMediaType.IMAGE
import io.trtc.tuikit.albumpickercore.api.AlbumPickerMediaType.VIDEO
import io.trtc.tuikit.albumpickercore.api.SelectedMediaItem
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Job
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * Native graphics makes compressing, decoding and drawing real, so pixel colours can be read back.
 * The xxhdpi qualifier fixes the density behind the pixel sizes the assertions use.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
class MediaGridAdapterTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The grey a cell shows before its load finishes, after a failed load and after recycling.
     */
    private val placeholder = Color.rgb(0x9E, 0x9E, 0x9E)
    /**
     * Listener calls are recorded in order, matching the expected list in takesTaps.
     */
    private val taps = mutableListOf<String>()
    // Served images wait for this gate, which holds loads while they run.
    private var gate = CountDownLatch(0)
    private val listener = object : ImageGridListener {
        override fun onCameraClick() { taps += "camera" }
        override fun onItemClick(media: AlbumMediaModel) { taps += "open ${media.id}" }
        override fun onItemSelect(media: AlbumMediaModel) { taps += "select ${media.id}" }
    }

    /**
     * The bitmaps are 4x4 and filled with one colour, so any pixel gives that colour.
     */
    private fun bitmap(color: Int) = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    // A served image (garbage bytes when color is null), or a video with its frame at 0.
    private fun media(id: Long, color: Int?, video: Boolean = false): AlbumMediaModel {
        val uri = Uri.parse("content://media/external/$id")
        if (video) {
            // The frame is at time 0. The duration 65_000 is in milliseconds and is shown as 1:05.
            ShadowMediaMetadataRetriever.addFrame(ctx, uri, 0L, bitmap(color!!))
            return AlbumMediaModel(id, uri, VIDEO, 65_000)
        }
        // A single byte 1 cannot be decoded, so that load fails and its id ends up in failedKeys.
        val bytes = ByteArrayOutputStream().also { if (color == null) it.write(1) else bitmap(color).compress(Bitmap.CompressFormat.PNG, 0, it) }
        // The supplier runs on every open and blocks on the current gate inside the load; the
        // default latch has count zero and returns at once.
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(uri) { gate.await(); ByteArrayInputStream(bytes.toByteArray()) }
        return AlbumMediaModel(id, uri, IMAGE)
    }

    private fun grid(a: MediaGridAdapter, spans: Int = 3) = RecyclerView(ctx).apply {
        layoutManager = GridLayoutManager(ctx, spans)
        adapter = a
        layout(this)
    }

    private fun layout(rv: RecyclerView) {
        // An exact 1080x2400 size makes the cell width depend only on the span count.
        rv.measure(MeasureSpec.makeMeasureSpec(1080, EXACTLY), MeasureSpec.makeMeasureSpec(2400, EXACTLY))
        rv.layout(0, 0, 1080, 2400)
    }

    // Runs the main looper until every launched load has finished.
    private fun drain(a: MediaGridAdapter) {
        // Each launched load is a child of this Job and leaves its children once complete.
        val job = a.loader!!.scope.coroutineContext[Job]!!
        // At most 3000 rounds of 10 ms, about 30 s. Idling first delivers posted results to the
        // views before the children are checked.
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (job.children.none()) return
            Thread.sleep(10)
        }
        fail("loads still running")
    }

    /**
     * The cast throws for a camera cell.
     */
    private fun RecyclerView.cell(position: Int) = findViewHolderForAdapterPosition(position) as MediaViewHolder

    private fun MediaViewHolder.bitmap() = (imageView.drawable as BitmapDrawable).bitmap

    private fun shown(h: MediaViewHolder) = h.bitmap().getPixel(0, 0)

    private fun MediaViewHolder.number() = selectIndex.text.toString()

    private fun MediaViewHolder.pixel(x: Int, y: Int): Int {
        // Draws the full cell, including overlay, badge and scrim, unlike reading only the image
        // drawable.
        val b = Bitmap.createBitmap(itemView.width, itemView.height, Bitmap.Config.ARGB_8888)
        itemView.draw(Canvas(b))
        return b.getPixel(x, y)
    }

    // A pixel on the badge's horizontal midline, dx from its left edge.
    private fun MediaViewHolder.badge(dx: Int) = pixel(selectIndicator.left + dx, selectIndicator.top + selectIndicator.height / 2)

    @Test
    fun showsMedia() {
        val edited = bitmap(Color.GREEN)
        val editedCopy = bitmap(Color.YELLOW)
        // With the first flag true, position 0 is the camera cell, so model id k sits at position
        // k.
        val a = MediaGridAdapter(true, false, listener).apply {
            models = listOf(media(1, Color.RED), media(2, Color.BLUE, video = true),
                AlbumMediaModel(3, Uri.EMPTY, IMAGE, editedBitmap = edited), AlbumMediaModel(4, Uri.EMPTY, IMAGE), media(5, null))
            // Id 4 has no edited bitmap of its own, but its selected copy does, and the grid shows
            // the copy's bitmap.
            selectedItems = listOf(SelectedMediaItem(AlbumMediaModel(4, Uri.EMPTY, IMAGE, editedBitmap = editedCopy)))
        }
        val rv = grid(a)
        assertTrue(rv.findViewHolderForAdapterPosition(0) is CameraViewHolder)
        // Before the drain, the first image cell still shows the placeholder.
        assertEquals(placeholder, shown(rv.cell(1)))
        drain(a)

        val (image, video) = rv.cell(1) to rv.cell(2)
        assertEquals(Color.RED, shown(image))
        assertEquals(List(3) { View.GONE }, listOf(image.duration, image.durationScrim, image.editedMark).map { it.visibility })
        assertEquals(Color.BLUE, shown(video))
        assertEquals("1:05", video.duration.text.toString())
        assertEquals(View.VISIBLE, video.durationScrim.visibility)
        // The scrim darkens the frame towards the cell's bottom.
        val size = video.itemView.width
        // Three quarters of the way down, the blue is still near full; in the bottom row it falls
        // below 120.
        assertTrue(Color.blue(video.pixel(size / 2, size * 3 / 4 + 2)) > 240)
        assertTrue(Color.blue(video.pixel(size / 2, size - 1)) < 120)
        for ((position, bitmap) in listOf(3 to edited, 4 to editedCopy)) {
            assertSame(bitmap, rv.cell(position).bitmap())
            assertEquals(View.VISIBLE, rv.cell(position).editedMark.visibility)
        }
        assertEquals(placeholder, shown(rv.cell(5)))
        // Only the undecodable id 5 is recorded as failed.
        assertEquals(setOf(5L), a.loader!!.failedKeys)
    }

    @Test
    fun showsSelection() {
        val models = (1L..3L).map { media(it, Color.RED) }
        val a = MediaGridAdapter(false, false, listener).apply {
            this.models = models
            // Selection order sets the numbers: models[1] is first and shows "1", models[0] is
            // second and shows "2".
            selectedItems = listOf(SelectedMediaItem(models[1]), SelectedMediaItem(models[0]))
        }
        val rv = grid(a)
        drain(a)
        for ((position, number) in listOf(0 to "2", 1 to "1")) {
            val h = rv.cell(position)
            assertEquals(number, h.number())
            assertEquals(ctx.getColor(R.color.album_picker_core_grid_item_selected), (h.overlay.background as ColorDrawable).color)
            // badge(8) samples inside a selected badge, which is filled with the theme's primary
            // colour; badge(2) on an unselected cell hits the white ring.
            assertEquals(AlbumPickerCoreTheme.getInstance(ctx).getCurrentPrimaryColor(), h.badge(8))
        }
        val other = rv.cell(2)
        assertEquals("", other.number())
        assertEquals(Color.TRANSPARENT, (other.overlay.background as ColorDrawable).color)
        assertEquals(Color.WHITE, other.badge(2)) // the empty badge's ring

        // Partial rebinds: the selection moves, an edit arrives.
        val edited = bitmap(Color.GREEN)
        a.selectedItems = listOf(SelectedMediaItem(models[2]))
        models[0].editedBitmap = edited
        // The "selection" and "edited" payloads ask for partial rebinds, which the layout() call
        // below carries out.
        a.notifyItemRangeChanged(0, 3, "selection")
        a.notifyItemChanged(0, "edited")
        layout(rv)
        // Only models[2] is selected now, so it alone is numbered.
        assertEquals(listOf("", "", "1"), (0..2).map { rv.cell(it).number() })
        assertSame(edited, rv.cell(0).bitmap())
        assertEquals(View.VISIBLE, rv.cell(0).editedMark.visibility)

        // With the second flag true, no select indicator is shown.
        val disabled = grid(MediaGridAdapter(false, true, listener).apply { this.models = models })
        assertEquals(View.GONE, disabled.cell(0).selectIndicator.visibility)
    }

    @Test
    fun takesTaps() {
        val models = listOf(media(1, Color.RED))
        val enabled = grid(MediaGridAdapter(true, false, listener).apply { this.models = models })
        // Position 0 of the camera grid is the camera cell.
        enabled.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val disabled = grid(MediaGridAdapter(false, true, listener).apply { this.models = models })
        // In the enabled grid, the select area reports a selection. With the second flag true,
        // both taps open the item, which gives the two final "open 1" entries.
        for (h in listOf(enabled.cell(1), disabled.cell(0))) {
            h.itemView.performClick()
            h.selectTouchArea.performClick()
        }
        assertEquals(listOf("camera", "open 1", "select 1", "open 1", "open 1"), taps)
    }

    @Test
    fun stopsLoads() {
        // Count 1 holds every load inside its stream open until countDown().
        gate = CountDownLatch(1)
        val a = MediaGridAdapter(false, false, listener).apply { models = (1L..3L).map { media(it, Color.RED) } }
        // Without an item animator, the removed cell is recycled at once instead of after an
        // animation.
        val rv = grid(a).apply { itemAnimator = null }
        val (first, second) = rv.cell(0) to rv.cell(1)
        // Binding gave each visible cell a job, and both stay blocked on the gate.
        val (job1, job2) = first.loadJob!! to second.loadJob!!
        shadowOf(Looper.getMainLooper()).idle()

        // Recycling the removed cell cancels its load.
        a.models = a.models.drop(1)
        a.notifyItemRemoved(0)
        layout(rv)
        assertTrue(job1.isCancelled)
        // Detaching cancels the running loads; none shows or counts as failed.
        rv.swapAdapter(null, false)
        // Detaching cancels the load that is still blocked in the second cell.
        assertTrue(job2.isCancelled)
        // Opening the gate lets the cancelled loads return; their results must not show or be
        // counted as failed.
        gate.countDown()
        drain(a)
        assertEquals(List(2) { placeholder }, listOf(first, second).map { shown(it) })
        assertTrue(a.loader!!.failedKeys.isEmpty())

        // A re-attach loads again; recycling a shown cell puts the placeholder back.
        rv.adapter = a
        layout(rv)
        drain(a)
        val cell = rv.cell(0)
        assertEquals(Color.RED, shown(cell))
        // Clearing the adapter recycles the cell, which resets it to the placeholder.
        rv.adapter = null
        assertEquals(placeholder, shown(cell))
    }

    @Test
    fun rules() {
        val failing = media(2, null)
        val a = MediaGridAdapter(true, false, listener).apply { models = listOf(media(1, Color.BLUE, video = true), failing) }
        val rv = grid(a, spans = 4)
        drain(a)
        // The cell size: 1080px less three 6px dividers, over four spans.
        assertEquals(265, rv.cell(1).itemView.width)

        // The camera offset in the full bind and in the partial one.
        assertEquals(listOf(View.VISIBLE, View.GONE), (1..2).map { rv.cell(it).duration.visibility })
        a.selectedItems = listOf(SelectedMediaItem(failing))
        a.notifyItemChanged(2, "selection")
        layout(rv)
        assertEquals("1", rv.cell(2).number())

        // A rebind shows the cached thumbnail, or the placeholder for a failed key, and loads nothing.
        a.notifyItemRangeChanged(1, 2, "edited")
        layout(rv)
        assertEquals(listOf(null, null), (1..2).map { rv.cell(it).loadJob })
        assertEquals(Color.BLUE, shown(rv.cell(1)))
        assertEquals(placeholder, shown(rv.cell(2)))

        // A payload with neither key changes nothing.
        a.selectedItems = emptyList()
        failing.editedBitmap = bitmap(Color.GREEN)
        // The selection and edit changed, but the "other" payload rebinds neither, so the old
        // number stays and no edited mark appears.
        a.notifyItemChanged(2, "other")
        layout(rv)
        assertEquals("1", rv.cell(2).number())
        assertEquals(View.GONE, rv.cell(2).editedMark.visibility)
    }
}
