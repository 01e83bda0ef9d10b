package subtitle

/** Cues shown from [startTimeUs] for [durationUs] microseconds. */
class CuesWithTiming(val cues: List<CharSequence>, val startTimeUs: Long, val durationUs: Long) {
    val endTimeUs: Long
        get() = startTimeUs + durationUs
}
