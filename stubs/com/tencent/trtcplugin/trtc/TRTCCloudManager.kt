// Stand-in for the video-call plugin's TRTCCloudManager: without the video SDK no call is implemented.
package com.tencent.trtcplugin.trtc

import messaging.MethodCall
import messaging.MethodResult

class TRTCCloudManager {
    fun onMethodCall(call: MethodCall, result: MethodResult) = result.notImplemented()
}
