package listeners

/** Told of an RTSP session's progress and errors; the caller implements it. */
interface SessionListener {
    fun onError(message: String, cause: Throwable?)

    /** Playback started at startPositionUs; trackTimings as TrackTimingParser gives them. */
    fun onPlayStarted(startPositionUs: Long, trackTimings: List<*>)
}
