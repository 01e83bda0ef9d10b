package subtitle

/** One encoded subtitle sample and the time in microseconds at which it starts. */
class Sample(val timeUs: Long, val data: ByteArray)
