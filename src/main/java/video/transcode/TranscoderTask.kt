package video.transcode

/**
 * The next step() of a transcoder. Kind 1 is posted with a delay after an idle step, kind 2 at
 * once after a step that made progress; both run step() again.
 */
class TranscoderTask(val transcoder: VideoTranscoder, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1, 2 -> transcoder.step()
        }
    }
}
