// Stands in for the album-picker core library's media model: one image or video in the album.
package io.trtc.tuikit.albumpickercore.api

import android.graphics.Bitmap
import android.net.Uri

class AlbumMediaModel(
    val id: Long,
    val uri: Uri,
    val type: AlbumPickerMediaType,
    // Milliseconds; 0 for images.
    val duration: Long = 0,
    // The result of editing the media, null while it is unedited.
    var editedBitmap: Bitmap? = null
)
