// Stand-in for Guava's ImmutableList.Builder under its shrunk name; Guava's builder collects the items.
package com.google.common.collect

class I_2 {
    private val builder = ImmutableList.builder<Any>()

    /** Adds [element]. */
    fun b(element: Any): I_2 {
        builder.add(element)
        return this
    }
}
