package formatting

object DurationFormatter {
    /** The arguments of a channel message: [value] alone in a list. */
    @JvmStatic
    fun wrap(value: Any?): List<Any?> = listOf(value)
}
