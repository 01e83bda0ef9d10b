package playback

import java.util.concurrent.atomic.AtomicInteger

/** Counts the tasks run for it: onBeforeRun is called before each, from any thread. */
class PlaybackController {
    @JvmField val runs = AtomicInteger()

    fun onBeforeRun() {
        runs.incrementAndGet()
    }
}
