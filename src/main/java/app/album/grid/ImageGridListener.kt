package app.album.grid

import io.trtc.tuikit.albumpickercore.api.AlbumMediaModel

/** The grid's taps, implemented by the caller that hands it to MediaGridAdapter. */
interface ImageGridListener {
    fun onCameraClick()

    /** Opens the media, for example in a preview. */
    fun onItemClick(media: AlbumMediaModel)

    /** Toggles the media's selection. */
    fun onItemSelect(media: AlbumMediaModel)
}
