// Stand-in for the compat library's content builder below API 31, which holds the content itself.
package androidx.core.view

import android.content.ClipData
import android.net.Uri
import android.os.Bundle

class d_2(@JvmField var flags: Int) : c_2 {
    /** The clip. */
    @JvmField
    var c: ClipData? = null

    /** Where the content comes from (2: an input method). */
    @JvmField
    var d = 0

    @JvmField
    var linkUri: Uri? = null

    @JvmField
    var extras: Bundle? = null

    override fun f(linkUri: Uri?) {
        this.linkUri = linkUri
    }

    override fun setExtras(extras: Bundle?) {
        this.extras = extras
    }

    override fun d(): Any = this
}
