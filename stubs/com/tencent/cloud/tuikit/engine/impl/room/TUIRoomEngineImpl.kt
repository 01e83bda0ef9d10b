// Stand-in for the room engine's TUIRoomEngineImpl: only a0, which hands an API call's answer to its callback.
package com.tencent.cloud.tuikit.engine.impl.room

import com.tencent.cloud.tuikit.engine.common.TUICommonDefine
import com.tencent.cloud.tuikit.engine.room.TUIRoomDefine

object TUIRoomEngineImpl {
    @JvmStatic
    fun a0(callback: TUIRoomDefine.JsonAPIResponseCallback, error: TUICommonDefine.Error?, message: String?, data: String?) =
        callback.onResponse(error, message, data)
}
