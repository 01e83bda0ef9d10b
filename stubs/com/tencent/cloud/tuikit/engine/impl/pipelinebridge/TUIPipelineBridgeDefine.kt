// Stand-in for the room engine's TUIPipelineBridgeDefine: only the callback that answers an API call.
package com.tencent.cloud.tuikit.engine.impl.pipelinebridge

import com.tencent.cloud.tuikit.engine.common.TUICommonDefine

class TUIPipelineBridgeDefine {
    interface APICallRespondCallback {
        fun onCallback(error: TUICommonDefine.Error?, message: String?, data: String?)
    }
}
