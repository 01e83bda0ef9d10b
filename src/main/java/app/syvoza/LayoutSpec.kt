package app.syvoza

/**
 * 探测结果：布局 token 与归一化的 RGB / alpha 矩形（[x, y, w, h]，占帧宽高的比例）。
 * [alphaRect] 为 null 表示没有 alpha 区；[width]/[height] 是视频帧尺寸。
 */
class LayoutSpec(
    val token: String,
    val hasAlphaKnown: Boolean,
    val rgbRect: FloatArray,
    val alphaRect: FloatArray?,
    val width: Int,
    val height: Int,
    val scales: List<Double>,
    val layoutFrom: String,
)
