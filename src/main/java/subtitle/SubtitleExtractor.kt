package subtitle

import java.io.DataOutputStream
import java.io.OutputStream

/**
 * Keeps the subtitle samples it is given and writes samples to [output], each as its start time
 * (8 bytes), its size (4 bytes) and its data.
 */
class SubtitleExtractor(output: OutputStream) {
    private val output = DataOutputStream(output)

    val samples = ArrayList<Sample>()

    /** Samples that end before this time are kept but not written; -9223372036854775807L: none set. */
    var seekTimeUs = -9223372036854775807L

    fun writeToOutput(sample: Sample) {
        output.writeLong(sample.timeUs)
        output.writeInt(sample.data.size)
        output.write(sample.data)
        output.flush()
    }
}
