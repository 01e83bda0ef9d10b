// Stand-in for the room engine's TUIRoomDefine: only the callback of its JSON API.
package com.tencent.cloud.tuikit.engine.room

import com.tencent.cloud.tuikit.engine.common.TUICommonDefine

class TUIRoomDefine {
    /** Gets the outcome of a JSON API call; the engine's caller implements it. */
    interface JsonAPIResponseCallback {
        fun onResponse(error: TUICommonDefine.Error?, message: String?, jsonData: String?)
    }
}
