package app.syvoza

/** 从 [side] 向内的灰色边框带：[depth] 沿扫描方向的厚度，[span] 跨轴长。 */
class BorderCandidate(val depth: Int, val span: Int, val side: Side)
