/*
 * Shows media items as a grid of square cells in a RecyclerView, with an optional camera cell
 * first. Cells are built in code as FrameLayouts whose child views carry string tags;
 * MediaViewHolder finds its views by those tags, so the tags here and there must match. The caller
 * sets models and selectedItems, and each bind maps an adapter position to a model index.
 * Thumbnails come from one ThumbnailLoader made on attach, whose jobs are cancelled on recycle and
 * on detach. The "edited" and "selection" payloads refresh only the image or only the selection
 * state.
 */
package app.album.grid

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.shapes.RectShape
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import format.DurationFormatter
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel
import io.trtc.tuikit.albumpickercore.api.AlbumPickerCoreTheme
import io.trtc.tuikit.albumpickercore.api.AlbumPickerMediaType
import io.trtc.tuikit.albumpickercore.api.SelectedMediaItem
import kotlinx.coroutines.Job
import listener.ActionClickListener
import thumbnail.ThumbnailLoader

/**
 * Adapter for the media grid; showCamera shifts every media index by one, and selectionDisabled
 * chooses which click kinds the listeners get.
 */
class MediaGridAdapter(
    val showCamera: Boolean,
    val selectionDisabled: Boolean,
    val itemListener: ImageGridListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read by position at bind time, so the caller must notify the adapter after replacing it.
     */
    var models: List<AlbumMediaModel> = emptyList()
    /**
     * Shared with MediaViewHolder, which takes edited bitmaps and selection order from it.
     */
    var selectedItems: List<SelectedMediaItem> = emptyList()

    /**
     * Null until the adapter is first attached; while it is null, bindMedia starts no thumbnail
     * load.
     */
    var loader: ThumbnailLoader? = null

    /**
     * Splits the parent width into spanCount equal cells after removing the gaps between them. For
     * example, width 1080, 3 spans and a 6px divider give (1080 - 2 * 6) / 3 = 356. It falls back
     * to 3 spans when the parent is not a RecyclerView with a GridLayoutManager.
     */
    fun computeItemSize(parent: ViewGroup): Int {
        val recyclerView = parent as? RecyclerView
        val layoutManager = recyclerView?.layoutManager as? GridLayoutManager
        val spanCount = layoutManager?.spanCount ?: 3
        val spacingPx = parent.context.resources.getDimensionPixelSize(R.dimen.album_picker_core_list_item_divider_size)
        return (parent.width - (spanCount - 1) * spacingPx) / spanCount
    }

    /**
     * The camera cell adds one row slot before the media models.
     */
    override fun getItemCount(): Int {
        return if (showCamera) models.size + 1 else models.size
    }

    // 0: camera cell, 1: media cell
    override fun getItemViewType(position: Int): Int {
        return if (showCamera && position == 0) 0 else 1
    }

    /**
     * Creates the loader only once, so the same loader and its cache are reused if the adapter is
     * attached again.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        if (loader == null) {
            loader = ThumbnailLoader(recyclerView.context)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The camera cell gets its click listener again on each bind and shows no model data.
        if (holder is CameraViewHolder) {
            holder.itemView.setOnClickListener(ActionClickListener(ActionClickListener.KIND_CAMERA_CLICK, holder.adapter))
        } else if (holder is MediaViewHolder) {
            // Skips the camera slot, so with the camera shown position 5 reads models[4].
            val data = models[if (showCamera) position - 1 else position]
            holder.bindMedia(data)
            // Both branches set visibility because holders are reused, and a video's duration
            // would otherwise stay on a photo cell.
            if (data.type == AlbumPickerMediaType.VIDEO) {
                holder.duration.visibility = View.VISIBLE
                holder.duration.text = DurationFormatter.format(data.duration)
                holder.durationScrim.visibility = View.VISIBLE
            } else {
                holder.duration.visibility = View.GONE
                holder.durationScrim.visibility = View.GONE
            }
            // Listeners are replaced on every bind so they hold the model now shown, not the one
            // from a previous bind.
            holder.updateSelection(data)
            val adapter = holder.adapter
            // The same two views get different listener kinds depending on selectionDisabled.
            if (adapter.selectionDisabled) {
                holder.itemView.setOnClickListener(MediaClickListener(adapter, data, 0))
                holder.selectTouchArea.setOnClickListener(MediaClickListener(adapter, data, 1))
            } else {
                holder.itemView.setOnClickListener(MediaClickListener(adapter, data, 2))
                holder.selectTouchArea.setOnClickListener(MediaClickListener(adapter, data, 3))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        // The size is fixed in the layout params when the holder is created and is not recomputed
        // on bind.
        val size = computeItemSize(parent)
        if (viewType == 0) {
            val root = FrameLayout(context).apply {
                layoutParams = RecyclerView.LayoutParams(size, size)
                setBackgroundColor(AlbumPickerCoreTheme.getInstance(context).getBackgroundColorSecondary())
            }
            // 32dp icon, centred in the square cell.
            val iconSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 32f, context.resources.displayMetrics
            ).toInt()
            val cameraIcon = ImageView(context).apply {
                setImageResource(R.drawable.album_picker_core_icon_camera)
                setColorFilter(AlbumPickerCoreTheme.getInstance(context).getTextColor())
                layoutParams = FrameLayout.LayoutParams(iconSize, iconSize).apply {
                    gravity = Gravity.CENTER
                }
            }
            root.addView(cameraIcon)
            return CameraViewHolder(this, root)
        } else {
            // Children are drawn in the order they are added. The image is at the bottom, then the
            // duration scrim and text and the edit mark, then the overlay. The indicator and touch
            // area are added last and sit on top.
            val root = FrameLayout(context).apply {
                layoutParams = RecyclerView.LayoutParams(size, size)
                setBackgroundColor(AlbumPickerCoreTheme.getInstance(context).getBackgroundColorSecondary())
            }
            val imageView = ImageView(context).apply {
                tag = "image"
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            root.addView(imageView)

            // Duration scrim (gradient at bottom)
            val scrimHeight = (size * 0.25f).toInt()
            val scrimColor = context.getColor(R.color.album_picker_core_duration_scrim_start)
            val scrimColorEnd = context.getColor(R.color.album_picker_core_duration_scrim_end)
            val scrimDrawable = PaintDrawable().apply {
                shape = RectShape()
                shaderFactory = GradientShaderFactory(scrimColor, scrimColorEnd)
            }
            // Starts hidden; onBindViewHolder shows it only for videos.
            val scrimView = View(context).apply {
                tag = "duration_scrim"
                background = scrimDrawable
                visibility = View.GONE
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, scrimHeight).apply {
                    gravity = Gravity.BOTTOM
                }
            }
            root.addView(scrimView)

            // Duration text
            val scrimMarginPx = context.resources.getDimensionPixelSize(R.dimen.album_picker_core_media_item_scrim_margin)
            val durationText = TextView(context).apply {
                tag = "duration"
                setTextColor(Color.WHITE)
                textSize = AlbumPickerCoreTheme.getInstance(context).getSmallFontSize()
                typeface = Typeface.DEFAULT_BOLD
                visibility = View.GONE
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.START or Gravity.BOTTOM
                    setMargins(scrimMarginPx, 0, 0, scrimMarginPx)
                }
            }
            root.addView(durationText)

            // Edit indicator (bottom end)
            val editBadgeSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 14f, context.resources.displayMetrics
            ).toInt()
            val editBadgeMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2f, context.resources.displayMetrics
            ).toInt()
            val editedMark = ImageView(context).apply {
                tag = "edited_mark"
                setImageResource(R.drawable.album_picker_core_icon_edited_mark)
                visibility = View.GONE
                layoutParams = FrameLayout.LayoutParams(editBadgeSize, editBadgeSize).apply {
                    gravity = Gravity.BOTTOM or Gravity.END
                    setMargins(0, 0, editBadgeMargin, editBadgeMargin)
                }
            }
            root.addView(editedMark)

            // Selection overlay
            val overlay = View(context).apply {
                tag = "overlay"
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(Color.TRANSPARENT)
            }
            root.addView(overlay)

            // Select indicator (top right)
            val selectIndicatorSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24f, context.resources.displayMetrics
            ).toInt()
            // Uses the grid divider size as its margin from the top and end edges.
            val selectIndicatorMargin = context.resources.getDimensionPixelSize(R.dimen.album_picker_core_list_item_divider_size)
            val innerIndex = TextView(context).apply {
                tag = "select_index"
                setTextColor(Color.WHITE)
                textSize = AlbumPickerCoreTheme.getInstance(context).getNormalFontSize()
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }
            // A 24dp container at the top end that holds the selection number; updateSelection
            // draws its oval background.
            val selectIndicator = FrameLayout(context).apply {
                tag = "select_indicator"
                layoutParams = FrameLayout.LayoutParams(selectIndicatorSize, selectIndicatorSize).apply {
                    gravity = Gravity.TOP or Gravity.END
                    setMargins(0, selectIndicatorMargin, selectIndicatorMargin, 0)
                }
                addView(innerIndex)
            }
            root.addView(selectIndicator)

            // Select touch area (40% of cell size)
            val touchSize = (size * 0.4f).toInt()
            val touchArea = View(context).apply {
                tag = "select_touch_area"
                layoutParams = FrameLayout.LayoutParams(touchSize, touchSize).apply {
                    gravity = Gravity.TOP or Gravity.END
                }
            }
            root.addView(touchArea)

            return MediaViewHolder(this, root)
        }
    }

    /**
     * Cancels only the children of the scope's Job, so in-flight loads stop but the scope can
     * still launch after the adapter is attached again. Nothing is cancelled if the scope has no
     * Job.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        loader?.scope?.coroutineContext?.get(Job.Key)?.children?.forEach { it.cancel() }
    }

    /**
     * Stops a pending load so it cannot set a bitmap on a view that now shows other media, and
     * resets the image to the placeholder.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is MediaViewHolder) {
            holder.loadJob?.cancel()
            holder.loadJob = null
            holder.imageView.setImageResource(R.drawable.album_picker_core_image_placeholder)
        }
    }

    /**
     * Non-media holders and empty payloads fall back to super, which runs the full bind. The
     * payloads are checked one by one, so one update can refresh both the image and the selection.
     * Any other payload value does nothing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (holder !is MediaViewHolder || payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        val data = models[if (showCamera) position - 1 else position]

        if (payloads.contains("edited")) {
            holder.bindMedia(data)
        }
        if (payloads.contains("selection")) {
            holder.updateSelection(data)
        }
    }
}
