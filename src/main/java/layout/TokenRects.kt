package layout

import app.syvoza.Side

/**
 * 布局 token 及其 RGB / alpha 矩形（[x, y, w, h]，像素）。
 * [side] 仅标准半分布局给出；为 null 时矩形按采样帧坐标。
 */
class TokenRects(val tokenFor: String, val side: Side?, val rgbRect: IntArray, val alphaRect: IntArray)
