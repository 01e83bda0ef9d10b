// Stand-in for the album-picker library's WhatsApp-style preview: a shows the edit view in the preview.
package io.trtc.tuikit.atomicx.albumpicker.view.likewhatsapp

import android.content.Context
import android.widget.FrameLayout
import io.trtc.tuikit.albumpickercore.api.ImageEditView

class WhatsAppAlbumPickerPreviewView(context: Context) : FrameLayout(context) {
    companion object {
        @JvmStatic
        fun a(view: WhatsAppAlbumPickerPreviewView?, editView: ImageEditView?) {
            if (view != null && editView != null) view.addView(editView)
        }
    }
}
