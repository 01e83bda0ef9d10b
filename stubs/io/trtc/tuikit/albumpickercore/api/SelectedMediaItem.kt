// Stands in for the album-picker core library's selected item: the selected media, possibly an edited copy.
package io.trtc.tuikit.albumpickercore.api

class SelectedMediaItem(val media: AlbumMediaModel)
