/*
 * Holds the views of one media cell, found by tag once, and draws a model into them. bindMedia
 * chooses the image source: an edited bitmap, then the loader's cache, then the placeholder with
 * or without a new load task. updateSelection draws the overlay, the number and the indicator from
 * the item's place in adapter.selectedItems. loadJob tracks the one thumbnail load that may write
 * into this holder's image.
 */
package app.album.grid

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.AlbumPickerCoreTheme
import io.trtc.tuikit.albumpickercore.api.AlbumPickerMediaType
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import thumbnail.ThumbnailLoadTask

class MediaViewHolder(val adapter: MediaGridAdapter, item: FrameLayout) : RecyclerView.ViewHolder(item) {

    val imageView: ImageView = item.findViewWithTag("image")
    val overlay: View = item.findViewWithTag("overlay")
    val selectIndicator: FrameLayout = item.findViewWithTag("select_indicator")
    val selectIndex: TextView = item.findViewWithTag("select_index")
    val selectTouchArea: View = item.findViewWithTag("select_touch_area")
    val duration: TextView = item.findViewWithTag("duration")
    val durationScrim: View = item.findViewWithTag("duration_scrim")
    val editedMark: ImageView = item.findViewWithTag("edited_mark")
    /**
     * Null when no load is running, for example after a cache hit or an edited bitmap.
     */
    var loadJob: Job? = null

    fun bindMedia(media: AlbumMediaModel) {
        // Cancels any earlier load first, so a slow task for the old media cannot overwrite the
        // new image.
        loadJob?.cancel()
        loadJob = null

        // Check if media has been edited
        val editedBitmap = adapter.selectedItems
            .firstOrNull { it.media.id == media.id }?.media?.editedBitmap
            ?: media.editedBitmap

        if (editedBitmap != null) {
            imageView.setImageBitmap(editedBitmap)
            editedMark.visibility = View.VISIBLE
        } else {
            editedMark.visibility = View.GONE
            var job: Job? = null
            val loader = adapter.loader
            if (loader != null) {
                val key = media.id
                // Cached thumbnail first; keys in failedKeys only get the placeholder
                val cached = loader.bitmapCache.get(key)
                // A cache hit is shown at once and starts no job.
                if (cached != null) {
                    imageView.setImageBitmap(cached)
                } else if (loader.failedKeys.contains(key)) {
                    imageView.setImageResource(R.drawable.album_picker_core_image_placeholder)
                } else {
                    imageView.setImageResource(R.drawable.album_picker_core_image_placeholder)
                    val isVideo = media.type == AlbumPickerMediaType.VIDEO
                    // The task receives this imageView; loadJob keeps its Job so that rebinds and
                    // recycling can cancel it.
                    job = loader.scope.launch(
                        block = ThumbnailLoadTask(isVideo, loader, key, media.uri, media.type, imageView)
                    )
                }
            }
            loadJob = job
        }
    }

    /**
     * The number shown is the item's 1-based place in selectedItems. For example, the third
     * selected item has index 2 and shows "3". When the item is not found, index is -1 and the
     * number is never used.
     */
    fun updateSelection(media: AlbumMediaModel) {
        val index = adapter.selectedItems.indexOfFirst { it.media.id == media.id }
        val isSelected = index >= 0
        val selectionNumber = index + 1

        val context = itemView.context
        // 24dp, the same size as the indicator's layout params in the adapter.
        val badgeSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 24f, context.resources.displayMetrics
        ).toInt()
        if (isSelected) {
            overlay.setBackgroundColor(context.getColor(R.color.album_picker_core_grid_item_selected))
            selectIndex.text = selectionNumber.toString()
            selectIndicator.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(AlbumPickerCoreTheme.getInstance(context).getCurrentPrimaryColor())
                setSize(badgeSize, badgeSize)
            }
            selectIndicator.visibility = View.VISIBLE
        } else {
            overlay.setBackgroundColor(Color.TRANSPARENT)
            selectIndex.text = ""
            // When selection is disabled, unselected cells hide the indicator, while selected
            // cells still show their number.
            if (adapter.selectionDisabled) {
                selectIndicator.visibility = View.GONE
            } else {
                // Unselected cells show an empty oval with a white 1.5dp ring.
                selectIndicator.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(context.getColor(R.color.album_picker_core_grid_item_unselect))
                    val strokeWidth = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 1.5f, context.resources.displayMetrics
                    ).toInt()
                    setStroke(strokeWidth, Color.WHITE)
                    setSize(badgeSize, badgeSize)
                }
                selectIndicator.visibility = View.VISIBLE
            }
        }
    }
}
