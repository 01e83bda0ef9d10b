package highlights

import android.view.View
import android.widget.TextView

/** Holds the highlighted id and shows it in its view. */
class HighlightController(private val view: TextView) {
    @JvmField var highlightedId: String? = null

    fun showHighlight(id: String) {
        highlightedId = id
        view.text = id
        view.visibility = View.VISIBLE
    }
}
