// Stand-in for Play Billing's obfuscated x0_2: argument (j) and state (u) checks, handed on to Guava's Preconditions.
package com.google.android.gms.internal.play_billing

import com.google.common.base.Preconditions

object x0_2 {
    @JvmStatic
    fun j(expression: Boolean) = Preconditions.checkArgument(expression)

    @JvmStatic
    fun u(expression: Boolean) = Preconditions.checkState(expression)
}
