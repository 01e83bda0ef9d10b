// Stand-in for the album-picker library's picker listener: e hands the picked result to the handler's caller.
package io.trtc.tuikit.atomicx.albumpicker

object `AlbumPickerHandler$createAlbumPickerListener$1` {
    @JvmStatic
    fun e(result: String?, handler: AlbumPickerHandler?) {
        handler?.onResult?.invoke(result)
    }
}
