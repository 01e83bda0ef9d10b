// Stand-in for media3's obfuscated u_2: the exception an RTSP playback reports, from a message or a cause.
package androidx.media3.exoplayer.hls

import java.io.IOException

open class u_2 : IOException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
