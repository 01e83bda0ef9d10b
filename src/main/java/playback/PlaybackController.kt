package playback

/** Counts the tasks run for it: onBeforeRun is called before each. */
class PlaybackController {
    @Volatile @JvmField var runs = 0

    fun onBeforeRun() {
        runs++
    }
}
