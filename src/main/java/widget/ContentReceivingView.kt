package widget

import android.content.Context
import android.os.Build
import android.view.OnReceiveContentListener
import android.view.View

/**
 * A view that takes content committed to it (images, files): [receiver] gets it for the given
 * MIME types (the platform takes content this way from API 31 on), and what the receiver hands
 * back is left untaken.
 */
class ContentReceivingView(context: Context, mimeTypes: Array<String>, receiver: OnReceiveContentListener) : View(context) {
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setOnReceiveContentListener(mimeTypes, receiver)
        }
    }
}
