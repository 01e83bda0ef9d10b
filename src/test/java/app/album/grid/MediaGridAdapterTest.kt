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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
class MediaGridAdapterTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val placeholder = Color.rgb(0x9E, 0x9E, 0x9E)
    private val taps = mutableListOf<String>()
    // Served images wait for this gate, so a test can hold loads while they run.
    private var gate = CountDownLatch(0)
    private val listener = object : ImageGridListener {
        override fun onCameraClick() { taps += "camera" }
        override fun onItemClick(media: AlbumMediaModel) { taps += "open ${media.id}" }
        override fun onItemSelect(media: AlbumMediaModel) { taps += "select ${media.id}" }
    }

    private fun bitmap(color: Int) = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    // An image served by the ContentResolver (garbage bytes when color is null), or a video frame at 0.
    private fun media(id: Long, color: Int?, video: Boolean = false): AlbumMediaModel {
        val uri = Uri.parse("content://media/external/$id")
        if (video) {
            ShadowMediaMetadataRetriever.addFrame(ctx, uri, 0L, bitmap(color!!))
            return AlbumMediaModel(id, uri, VIDEO, 65_000)
        }
        val bytes = ByteArrayOutputStream().also { color?.let { c -> bitmap(c).compress(Bitmap.CompressFormat.PNG, 100, it) } ?: it.write(1) }
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(uri) { gate.await(); ByteArrayInputStream(bytes.toByteArray()) }
        return AlbumMediaModel(id, uri, IMAGE)
    }

    private fun grid(a: MediaGridAdapter, spans: Int = 3) = RecyclerView(ctx).apply {
        layoutManager = GridLayoutManager(ctx, spans)
        adapter = a
        layout(this)
    }

    private fun layout(rv: RecyclerView) {
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2400, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 2400)
    }

    // Runs the main looper until every launched load has finished.
    private fun drain(a: MediaGridAdapter) {
        val job = a.loader!!.scope.coroutineContext[Job]!!
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (job.children.none()) return
            Thread.sleep(10)
        }
        fail("loads still running")
    }

    private fun RecyclerView.cell(position: Int) = findViewHolderForAdapterPosition(position) as MediaViewHolder

    private fun shown(h: MediaViewHolder) = (h.imageView.drawable as BitmapDrawable).bitmap.getPixel(0, 0)

    private fun pixel(v: View, x: Int, y: Int): Int {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        return b.getPixel(x, y)
    }

    @Test
    fun showsMedia() {
        val edited = bitmap(Color.GREEN)
        val editedCopy = bitmap(Color.YELLOW)
        val copied = media(4, Color.RED)
        val a = MediaGridAdapter(true, false, listener).apply {
            models = listOf(media(1, Color.RED), media(2, Color.BLUE, video = true),
                AlbumMediaModel(3, Uri.EMPTY, IMAGE, editedBitmap = edited), copied, media(5, null))
            selectedItems = listOf(SelectedMediaItem(AlbumMediaModel(4, copied.uri, IMAGE, editedBitmap = editedCopy)))
        }
        val rv = grid(a)
        assertTrue(rv.findViewHolderForAdapterPosition(0) is CameraViewHolder)
        assertEquals(placeholder, shown(rv.cell(1)))
        drain(a)

        val (image, video) = rv.cell(1) to rv.cell(2)
        assertEquals(Color.RED, shown(image))
        assertEquals(View.GONE, image.duration.visibility)
        assertEquals(View.GONE, image.durationScrim.visibility)
        assertEquals(View.GONE, image.editedMark.visibility)
        assertEquals(Color.BLUE, shown(video))
        assertEquals("1:05", video.duration.text.toString())
        assertEquals(View.VISIBLE, video.durationScrim.visibility)
        // The scrim darkens the frame towards the cell's bottom.
        val size = video.itemView.width
        assertTrue(Color.blue(pixel(video.itemView, size / 2, size * 3 / 4 + 2)) > 240)
        assertTrue(Color.blue(pixel(video.itemView, size / 2, size - 1)) < 120)
        for ((position, bitmap) in listOf(3 to edited, 4 to editedCopy)) {
            assertSame(bitmap, (rv.cell(position).imageView.drawable as BitmapDrawable).bitmap)
            assertEquals(View.VISIBLE, rv.cell(position).editedMark.visibility)
        }
        assertEquals(placeholder, shown(rv.cell(5)))
        assertEquals(setOf(5L), a.loader!!.failedKeys)
    }

    @Test
    fun showsSelection() {
        val models = (1L..3L).map { media(it, Color.RED) }
        val a = MediaGridAdapter(false, false, listener).apply {
            this.models = models
            selectedItems = listOf(SelectedMediaItem(models[1]), SelectedMediaItem(models[0]))
        }
        val rv = grid(a)
        drain(a)
        val selectedColor = ctx.getColor(R.color.album_picker_core_grid_item_selected)
        for ((position, number) in listOf(0 to "2", 1 to "1")) {
            val h = rv.cell(position)
            assertEquals(number, h.selectIndex.text.toString())
            assertEquals(selectedColor, (h.overlay.background as ColorDrawable).color)
            val badge = h.selectIndicator
            assertEquals(AlbumPickerCoreTheme.getInstance(ctx).getCurrentPrimaryColor(), pixel(h.itemView, badge.left + 8, badge.top + badge.height / 2))
        }
        val other = rv.cell(2)
        assertEquals("", other.selectIndex.text.toString())
        assertEquals(Color.TRANSPARENT, (other.overlay.background as ColorDrawable).color)
        assertEquals(View.VISIBLE, other.selectIndicator.visibility)
        // The empty badge's white ring.
        assertEquals(Color.WHITE, pixel(other.itemView, other.selectIndicator.left + 2, other.selectIndicator.top + other.selectIndicator.height / 2))

        // Partial rebinds: the selection moves, and an edit arrives.
        val edited = bitmap(Color.GREEN)
        a.selectedItems = listOf(SelectedMediaItem(models[2]))
        models[0].editedBitmap = edited
        a.notifyItemRangeChanged(0, 3, "selection")
        a.notifyItemChanged(0, "edited")
        layout(rv)
        assertEquals(listOf("", "", "1"), (0..2).map { rv.cell(it).selectIndex.text.toString() })
        assertSame(edited, (rv.cell(0).imageView.drawable as BitmapDrawable).bitmap)
        assertEquals(View.VISIBLE, rv.cell(0).editedMark.visibility)

        val disabled = grid(MediaGridAdapter(false, true, listener).apply { this.models = models })
        assertEquals(View.GONE, disabled.cell(0).selectIndicator.visibility)
    }

    @Test
    fun takesTaps() {
        val models = listOf(media(1, Color.RED))
        val enabled = grid(MediaGridAdapter(true, false, listener).apply { this.models = models })
        enabled.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        enabled.cell(1).itemView.performClick()
        enabled.cell(1).selectTouchArea.performClick()
        val disabled = grid(MediaGridAdapter(false, true, listener).apply { this.models = models })
        disabled.cell(0).itemView.performClick()
        disabled.cell(0).selectTouchArea.performClick()
        assertEquals(listOf("camera", "open 1", "select 1", "open 1", "open 1"), taps)
    }

    @Test
    fun stopsLoads() {
        gate = CountDownLatch(1)
        val a = MediaGridAdapter(false, false, listener).apply { models = (1L..3L).map { media(it, Color.RED) } }
        val rv = grid(a).apply { itemAnimator = null }
        val (first, second) = rv.cell(0) to rv.cell(1)
        val firstJob = first.loadJob!!
        val secondJob = second.loadJob!!
        shadowOf(Looper.getMainLooper()).idle()

        // Recycling the removed first cell cancels its load.
        a.models = a.models.drop(1)
        a.notifyItemRemoved(0)
        layout(rv)
        assertTrue(firstJob.isCancelled)
        assertNull(first.loadJob)
        // Detaching cancels the loads still running, and none of them shows or counts as failed.
        rv.swapAdapter(null, false)
        assertTrue(secondJob.isCancelled)
        gate.countDown()
        drain(a)
        assertEquals(placeholder, shown(first))
        assertEquals(placeholder, shown(second))
        assertTrue(a.loader!!.failedKeys.isEmpty())

        // A re-attach loads again; recycling a shown cell puts the placeholder back.
        rv.adapter = a
        layout(rv)
        drain(a)
        val shownCell = rv.cell(0)
        assertEquals(Color.RED, shown(shownCell))
        rv.adapter = null
        assertEquals(placeholder, shown(shownCell))
    }

    @Test
    fun rules() {
        val video = media(1, Color.BLUE, video = true)
        val failing = media(2, null)
        val a = MediaGridAdapter(true, false, listener).apply { models = listOf(video, failing) }
        val rv = grid(a, spans = 4)
        drain(a)
        // The cell size: 1080px less three 6px dividers, split over four spans.
        assertEquals((1080 - 3 * 6) / 4, rv.cell(1).itemView.width)

        // The camera offset in the full bind and in the partial one.
        assertEquals(View.VISIBLE, rv.cell(1).duration.visibility)
        assertEquals(View.GONE, rv.cell(2).duration.visibility)
        a.selectedItems = listOf(SelectedMediaItem(failing))
        a.notifyItemChanged(2, "selection")
        layout(rv)
        assertEquals("1", rv.cell(2).selectIndex.text.toString())

        // A failed key keeps the placeholder and is not loaded again.
        assertEquals(setOf(2L), a.loader!!.failedKeys)
        a.notifyItemChanged(2, "edited")
        layout(rv)
        assertNull(rv.cell(2).loadJob)
        assertEquals(placeholder, shown(rv.cell(2)))

        // A payload with neither key changes nothing.
        a.selectedItems = emptyList()
        failing.editedBitmap = bitmap(Color.GREEN)
        a.notifyItemChanged(2, "other")
        layout(rv)
        assertEquals("1", rv.cell(2).selectIndex.text.toString())
        assertEquals(View.GONE, rv.cell(2).editedMark.visibility)
    }
}
