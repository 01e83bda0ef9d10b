// Stand-in for the album-picker library's AlbumPickerHandler: hands a picked result to its caller.
package io.trtc.tuikit.atomicx.albumpicker

class AlbumPickerHandler(@JvmField val onResult: (String?) -> Unit)
