package widget

import android.content.Context
import android.view.OnReceiveContentListener
import android.view.View

/**
 * A view that takes content committed to it (images, files): [receiver] gets it for the given
 * MIME types, and what the receiver hands back is left untaken.
 */
class ContentReceivingView(context: Context, mimeTypes: Array<String>, receiver: OnReceiveContentListener) : View(context) {
    init {
        setOnReceiveContentListener(mimeTypes, receiver)
    }
}
