// Stand-in for Guava's ImmutableList under its shrunk name; Guava's ImmutableList holds the items.
package com.google.common.collect

class k0_2(items: Collection<Any>) : List<Any> by ImmutableList.copyOf(items)
