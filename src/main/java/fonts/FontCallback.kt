package fonts

import android.graphics.Typeface

/** Told when a typeface has loaded; the caller implements it. */
fun interface FontCallback {
    fun onTypefaceLoaded(typeface: Typeface?)
}
