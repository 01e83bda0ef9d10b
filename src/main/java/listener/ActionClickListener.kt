package listener

import android.view.View
import app.album.grid.MediaGridAdapter

/**
 * One click listener type whose kind picks the action; target is cast per kind, so a mismatched
 * pair throws ClassCastException when clicked.
 */
class ActionClickListener(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            // The camera cell: target is the grid's adapter, whose caller's listener takes the tap.
            KIND_CAMERA_CLICK -> (target as MediaGridAdapter).itemListener.onCameraClick()
        }
    }

    companion object {
        const val KIND_CAMERA_CLICK = 14
    }
}
