package support

/** Turns a position in microseconds into a sample index of the stream. */
interface TimestampConverter {
    fun seekToPosition(position: Long): Long
}
