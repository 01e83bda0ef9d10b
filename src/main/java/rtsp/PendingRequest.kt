package rtsp

import android.net.Uri

/** A request sent and waiting for its response. */
class PendingRequest(@JvmField val method: Int, @JvmField val uri: Uri, @JvmField val headers: HeaderSet)
