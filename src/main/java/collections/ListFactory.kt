package collections

object ListFactory {
    /** A fixed-size list of the items in order; nulls are kept. */
    @JvmStatic
    fun listOf(vararg items: Any?): List<Any?> = items.asList()
}
