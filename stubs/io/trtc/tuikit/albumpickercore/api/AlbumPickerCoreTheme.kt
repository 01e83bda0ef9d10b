// Stands in for the album-picker core library's theme: the picker's colours and font sizes (sp).
package io.trtc.tuikit.albumpickercore.api

import android.content.Context
import android.graphics.Color

class AlbumPickerCoreTheme private constructor() {
    fun getBackgroundColorSecondary(): Int = Color.rgb(0x2B, 0x2B, 0x2B)

    fun getTextColor(): Int = Color.WHITE

    fun getCurrentPrimaryColor(): Int = Color.rgb(0x1C, 0x66, 0xE5)

    fun getSmallFontSize(): Float = 12f

    fun getNormalFontSize(): Float = 14f

    companion object {
        // One theme for the whole process.
        private val instance = AlbumPickerCoreTheme()

        fun getInstance(context: Context): AlbumPickerCoreTheme = instance
    }
}
