// Stand-in for the video-call plugin's TXCloudVideoViewChannel: without the video SDK no view call is implemented.
package com.tencent.trtcplugin.view

import messaging.MethodCall
import results.ResultRelay

class TXCloudVideoViewChannel {
    companion object {
        /** Answers a call made on [channel]'s view. */
        @JvmStatic
        fun a(channel: TXCloudVideoViewChannel, call: MethodCall, result: ResultRelay) = result.notImplemented()
    }
}
