package support

/** What a stream's header says: its sample rate in Hz and how many samples it holds. */
class StreamMetadata(val sampleRate: Int, val totalSamples: Long)
