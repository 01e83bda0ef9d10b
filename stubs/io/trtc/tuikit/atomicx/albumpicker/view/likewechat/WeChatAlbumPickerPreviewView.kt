// Stand-in for the album-picker library's WeChat-style preview: b shows the edit view in the preview.
package io.trtc.tuikit.atomicx.albumpicker.view.likewechat

import android.content.Context
import android.widget.FrameLayout
import io.trtc.tuikit.albumpickercore.api.ImageEditView

class WeChatAlbumPickerPreviewView(context: Context) : FrameLayout(context) {
    companion object {
        @JvmStatic
        fun b(view: WeChatAlbumPickerPreviewView?, editView: ImageEditView?) {
            if (view != null && editView != null) view.addView(editView)
        }
    }
}
