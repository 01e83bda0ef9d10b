package app.album.grid

import android.view.View
import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel

/**
 * A media cell's tap. kind 0 (cell) and 1 (corner) come with selection disabled and both open the
 * media; with selection enabled, 2 (cell) opens it and 3 (corner) toggles its selection.
 */
class MediaClickListener(val adapter: MediaGridAdapter, val media: AlbumMediaModel, val kind: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        if (kind == 3) {
            adapter.itemListener.onItemSelect(media)
        } else {
            adapter.itemListener.onItemClick(media)
        }
    }
}
