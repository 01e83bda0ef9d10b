// Stands in for the album-picker core library's media type.
package io.trtc.tuikit.albumpickercore.api

enum class AlbumPickerMediaType { IMAGE, VIDEO }
