// Stand-in for the compat library's content builder (ContentInfoCompat's builder, one per API level).
package androidx.core.view

import android.net.Uri
import android.os.Bundle

interface c_2 {
    fun f(linkUri: Uri?)

    fun setExtras(extras: Bundle?)

    /** The content built, to hand to U_2.i. */
    fun d(): Any
}
