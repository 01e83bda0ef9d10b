package playback

/** State guarded by lock; verify checks that the caller holds it. */
class LockedState {
    @JvmField val lock = Any()

    fun verify() = check(Thread.holdsLock(lock)) { "State lock not held" }
}
