package rtsp

import androidx.media3.exoplayer.hls.u_2

/** The server refused a SETUP over UDP (461); the session may be set up over TCP instead. */
class UdpTransportUnsupportedException(message: String) : u_2(message)
