package app.album.grid

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The camera cell. adapter is the grid adapter whose itemListener takes the cell's tap. */
class CameraViewHolder(val adapter: MediaGridAdapter, item: View) : RecyclerView.ViewHolder(item)
