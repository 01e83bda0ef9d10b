package app.syvoza

import layout.TokenRects

/** 一帧的布局候选：token 与矩形，以及该帧的原始宽高。 */
class LayoutCandidate(val rects: TokenRects, val width: Int, val height: Int)
