package sync

import java.util.concurrent.atomic.AtomicLong

/**
 * The latest video and audio presentation times written, in ms; Long.MIN_VALUE while unknown.
 */
class AvSyncer {
    val videoPts = AtomicLong(Long.MIN_VALUE)
    val audioPts = AtomicLong(Long.MIN_VALUE)
}
