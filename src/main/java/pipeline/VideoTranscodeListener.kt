package pipeline

/**
 * Implemented by the caller of VideoTranscoder: the session receives the encoded track, onError
 * the message of a failed step.
 */
interface VideoTranscodeListener {
    val session: TranscodeSession

    fun onError(message: String)
}
