// Stand-in for Play Billing's obfuscated T0_2: D makes the error of a failed channel call from its code, message and details.
package com.google.android.gms.internal.play_billing

object T0_2 {
    @JvmStatic
    fun D(code: String, message: String?, details: Any?): Throwable =
        IllegalStateException("$code: $message" + if (details == null || details == "") "" else " ($details)")
}
