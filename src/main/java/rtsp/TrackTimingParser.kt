package rtsp

import android.net.Uri
import com.google.common.collect.ImmutableList
import errors.ContentParseException
import pairs.TaggedPair

object TrackTimingParser {
    /**
     * An RTP-Info header, "url=...;seq=...;rtptime=..." per track, tracks separated by commas.
     * Each track gives a TaggedPair: its first sequence number as tag (-1 if absent), its URI
     * resolved against the session's, and its first RTP timestamp (-1 if absent).
     */
    @JvmStatic
    fun parseTrackTimings(sessionUri: Uri, rtpInfo: String): ImmutableList<TaggedPair> {
        val timings = ImmutableList.builder<TaggedPair>()
        for (track in rtpInfo.split(',')) {
            var url: String? = null
            var seq = -1
            var rtpTime = -1L
            for (param in track.split(';')) {
                val value = param.substringAfter('=', "").trim()
                when (param.substringBefore('=').trim()) {
                    "url" -> url = value
                    "seq" -> seq = value.toIntOrNull() ?: throw malformed(track)
                    "rtptime" -> rtpTime = value.toLongOrNull() ?: throw malformed(track)
                }
            }
            timings.add(TaggedPair(seq, RtspMessages.resolve(sessionUri, url ?: throw malformed(track)), rtpTime))
        }
        return timings.build()
    }

    private fun malformed(track: String) = ContentParseException.createMalformed(null, "Malformed RTP-Info: $track")
}
