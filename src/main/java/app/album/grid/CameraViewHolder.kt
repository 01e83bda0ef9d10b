package app.album.grid

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The camera cell. actionView is the adapter whose itemListener takes the cell's tap. */
class CameraViewHolder(val actionView: MediaGridAdapter, item: View) : RecyclerView.ViewHolder(item)
