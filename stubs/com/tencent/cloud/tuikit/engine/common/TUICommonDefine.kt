// Stand-in for the room engine's TUICommonDefine: only its Error codes.
package com.tencent.cloud.tuikit.engine.common

class TUICommonDefine {
    enum class Error { SUCCESS, FAILED }
}
