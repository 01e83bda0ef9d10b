package app.syvoza

import android.graphics.Bitmap

/** 缩放到 96 宽的采样帧，以及原始帧的宽高。 */
class SampledFrame(val bitmap: Bitmap, val width: Int, val height: Int)
