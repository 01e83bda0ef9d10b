// Stand-in for the compat library's content builder for API 31 and above, over the platform's ContentInfo.Builder.
package androidx.compose.animation.core

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import androidx.core.view.c_2

class T_2(clip: ClipData, source: Int) : c_2 {
    private val builder = ContentInfo.Builder(clip, source)

    override fun f(linkUri: Uri?) {
        builder.setLinkUri(linkUri)
    }

    override fun setExtras(extras: Bundle?) {
        builder.setExtras(extras)
    }

    /** The platform's ContentInfo. */
    override fun d(): Any = builder.build()
}
