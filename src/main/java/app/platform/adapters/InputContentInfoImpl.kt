package app.platform.adapters

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

/** The content that an input method commits, as the platform's InputContentInfo holds it. */
class InputContentInfoImpl(private val info: InputContentInfo) {
    fun getContentUri(): Uri = info.contentUri

    fun getDescription(): ClipDescription = info.description

    fun getLinkUri(): Uri? = info.linkUri

    fun getInputContentInfo(): InputContentInfo = info

    /** Asks for read access to the content URI; throws when the input method's grant is refused. */
    fun requestPermission() = info.requestPermission()
}
