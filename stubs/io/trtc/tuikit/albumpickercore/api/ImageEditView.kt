// Stand-in for the album-picker library's ImageEditView: the image editor's view.
package io.trtc.tuikit.albumpickercore.api

import android.content.Context
import android.view.View

class ImageEditView(context: Context) : View(context)
