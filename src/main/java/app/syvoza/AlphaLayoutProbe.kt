/*
 * Works out which part of a video frame holds colour and which holds alpha, as rectangles
 * expressed as fractions of the frame. probe first uses rectangles from VapReader when it reports
 * a positive width and height. Otherwise it samples frames with MediaMetadataRetriever and scales
 * each to 96 pixels wide. In each frame it looks for a grey band growing inward from one edge, and
 * each frame contributes at most one token vote. The most common token wins, and buildLayoutSpec
 * maps its rectangles back to the source size. probe recycles every sampled bitmap, and any
 * failure yields a full-frame plain layout.
 */
package app.syvoza

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.sqrt
import layout.TokenRects
import region.RegionUniformity

/**
 * 视频几何结构探测：采样若干帧（缩放到 96 宽），按纯色边框带找出 RGB 区与 alpha 区。
 *
 * 边框带：从某一边向内，每列（左/右）或每行（上/下）≥95% 像素为灰色（RGB 通道差 ≤6）的连续带。
 * 各帧的候选按 token 投票，票数最多的 token 决定布局。
 *
 * 探测失败一律返回 token="plain"（按普通视频处理）。
 */
object AlphaLayoutProbe {

    private const val TAG = "AlphaLayoutProbe"

    /** 单线程探测执行器。 */
    val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "AlphaLayoutProbe")
    }

    /** 关键帧采样的时间点（占时长比例）。 */
    val syncFractions = doubleArrayOf(0.2, 0.35, 0.5, 0.7, 0.9)

    /** 精确帧采样的时间点（占时长比例）。 */
    val exactFractions = doubleArrayOf(0.02, 0.05, 0.1, 0.2, 0.35)

    // ========== 公有入口 ==========

    /**
     * 探测 [path] 的 RGB/alpha 布局。
     * 探测失败返回 [LayoutSpec.token] = "plain"。
     */
    fun probe(path: String): LayoutSpec {
        // 带有效宽高的 VAP 信息时直接采用其中的矩形。
        VapReader.read(path)?.takeIf { it.width > 0 && it.height > 0 }?.let { info ->
            return LayoutSpec(
                token = "vap",
                hasAlphaKnown = true,
                rgbRect = floatArrayOf(
                    info.rgb[0] / info.width.toFloat(),
                    info.rgb[1] / info.height.toFloat(),
                    info.rgb[2] / info.width.toFloat(),
                    info.rgb[3] / info.height.toFloat()),
                alphaRect = floatArrayOf(
                    info.alpha[0] / info.width.toFloat(),
                    info.alpha[1] / info.height.toFloat(),
                    info.alpha[2] / info.width.toFloat(),
                    info.alpha[3] / info.height.toFloat()),
                width = info.width, height = info.height,
                scales = listOf(
                    if (info.alpha[2] > 0) info.rgb[2].toDouble() / info.alpha[2] else 1.0,
                    if (info.alpha[3] > 0) info.rgb[3].toDouble() / info.alpha[3] else 1.0),
                layoutFrom = "vap_box",
            )
        }
        // spec stays null unless inference produces a layout, so every failure path ends in the
        // plain fallback at the return. The finally block releases the retriever on every path.
        val mmr = MediaMetadataRetriever()
        var spec: LayoutSpec? = null
        try {
            mmr.setDataSource(path)
            // A missing or unparsable duration becomes 0, so every sample time computes to 0 µs.
            val durMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            val probeStart = SystemClock.elapsedRealtime()
            var samplingMode = SamplingMode.SYNC
            var frames = extractSyncFrames(mmr, durMs)
            var candidates = buildCandidates(frames)
            // 关键帧采样为空，或没有候选且所有帧完全相同时，回落精确帧重采。
            if (frames.isEmpty() || (candidates.isEmpty() && allFramesIdentical(frames))) {
                Log.i(
                    TAG,
                    "同步帧不可用（frames=${frames.size} unique=${countUniqueFrames(frames)} " +
                        "votes=${candidates.size}），回落精确帧重采：$path"
                )
                // The sync bitmaps are recycled before the list is replaced, because nothing
                // refers to them after the resample.
                for (f in frames) f.bitmap.recycle()
                samplingMode = SamplingMode.EXACT
                frames = extractExactFrames(mmr, durMs)
                candidates = buildCandidates(frames)
            }
            var inferred: LayoutSpec? = null
            try {
                val elapsedMs = SystemClock.elapsedRealtime() - probeStart
                val uniqueFrames = countUniqueFrames(frames)
                if (candidates.isEmpty()) {
                    Log.i(
                        TAG,
                        "几何探测无结论：sampling=${samplingMode.label} frames=${frames.size} " +
                            "unique=$uniqueFrames token=plain elapsedMs=$elapsedMs path=$path"
                    )
                } else {
                    // 票数最多的 token 胜出，取第一个该 token 的候选构造布局。
                    val topToken = candidates.groupingBy { it.rects.tokenFor }.eachCount()
                        .maxByOrNull { it.value }?.key
                    if (topToken != null) {
                        // buildLayoutSpec returns null when a rectangle falls outside the frame.
                        // The log then prints plain, and the null spec sends probe to the
                        // fallback.
                        inferred = buildLayoutSpec(candidates.first { it.rects.tokenFor == topToken })
                        Log.i(
                            TAG,
                            "几何探测：sampling=${samplingMode.label} frames=${frames.size} " +
                                "unique=$uniqueFrames token=${inferred?.token ?: "plain"} elapsedMs=$elapsedMs path=$path"
                        )
                    }
                }
            } finally {
                // This inner finally frees the bitmaps even when layout building throws, before
                // the outer catch logs the failure.
                for (f in frames) f.bitmap.recycle()
            }
            spec = inferred
        } catch (e: Exception) {
            Log.w(TAG, "几何探测失败，按普通视频处理：$path", e)
        } finally {
            // runCatching stops a release failure from replacing the computed result.
            runCatching { mmr.release() }
        }
        // The fallback covers the whole frame as colour, has no alpha rectangle, and records a
        // size of 0×0.
        return spec ?: LayoutSpec("plain", false, floatArrayOf(0f, 0f, 1f, 1f), null, 0, 0, scales = listOf(1.0, 1.0), layoutFrom = "geometry")
    }

    // ========== 帧采样 ==========

    /** 关键帧采样：某 token 已达 3 票，或已有 ≥2 帧无候选且完全相同时提前停止。 */
    fun extractSyncFrames(mmr: MediaMetadataRetriever, durMs: Long): ArrayList<SampledFrame> {
        // Each iteration rebuilds candidates from all frames so far. Three votes for one token
        // stop sampling early, and plain counts as a token here. So does finding two or more
        // identical frames with no candidate.
        val frames = ArrayList<SampledFrame>(syncFractions.size)
        for (frac in syncFractions) {
            val f = grabFrame(mmr, durMs, frac, SamplingMode.SYNC)
            if (f != null) frames.add(f)
            if (bestVoteCount(frames, includePlain = true) >= 3 ||
                frames.size >= 2 && buildCandidates(frames).isEmpty() && allFramesIdentical(frames)) break
        }
        return frames
    }

    /** 精确帧采样：非 plain 的 token 已达 2 票时提前停止。 */
    fun extractExactFrames(mmr: MediaMetadataRetriever, durMs: Long): ArrayList<SampledFrame> {
        // Plain votes are ignored here, so sampling continues until a real layout reaches two
        // votes or the times run out.
        val frames = ArrayList<SampledFrame>(exactFractions.size)
        for (frac in exactFractions) {
            val f = grabFrame(mmr, durMs, frac, SamplingMode.EXACT)
            if (f != null) frames.add(f)
            if (bestVoteCount(frames, includePlain = false) >= 2) break
        }
        return frames
    }

    /** 在时长的 [frac] 处取一帧，缩放到 96 宽并记下原始尺寸；取不到返回 null。 */
    fun grabFrame(mmr: MediaMetadataRetriever, durMs: Long, frac: Double, method: SamplingMode): SampledFrame? {
        // Example: a duration of 10000 ms at fraction 0.2 gives 2,000,000 µs.
        val timeUs = (durMs * 1000L * frac).toLong()
        // A frame that cannot be decoded is skipped. The caller still runs its stop checks on the
        // frames it already has.
        val raw = mmr.getFrameAtTime(timeUs, method.option) ?: return null
        val W = raw.width; val H = raw.height
        // The height keeps the source aspect ratio and is at least 2. Example: 1920×1080 gives
        // 96×54, and 1080×1920 gives 96×170.
        val simH = max(2, (96.0 * H / W).toInt())
        val bmp = Bitmap.createScaledBitmap(raw, 96, simH, true)
        // The scaled copy is kept and the decoded frame is recycled, unless createScaledBitmap
        // returned the same object.
        if (bmp != raw) raw.recycle()
        return SampledFrame(bmp, W, H)
    }

    // ========== 多候选 token 投票 ==========

    fun bestVoteCount(frames: ArrayList<SampledFrame>, includePlain: Boolean): Int {
        // Example: with three plain votes and one left vote, includePlain=false returns 1 and
        // includePlain=true returns 3.
        val votes = buildCandidates(frames)
            .filter { includePlain || it.rects.tokenFor != "plain" }
        return votes.groupingBy { it.rects.tokenFor }.eachCount().values.maxOrNull() ?: 0
    }

    /** 逐帧推断布局候选；没有合格边框带的帧记为 plain，RGB 区或 alpha 区亮度均一的帧不产出候选。 */
    fun buildCandidates(frames: ArrayList<SampledFrame>): ArrayList<LayoutCandidate> {
        val candidates = ArrayList<LayoutCandidate>()
        for (f in frames) {
            val bmp = f.bitmap
            val W = bmp.width; val H = bmp.height
            // The 25% area threshold is measured on the scaled bitmap. For 96×54 that is 1296
            // pixels, which a left band 48 columns deep (48×54=2592) passes.
            val totalPixels = W * H

            val leftBar = findUniformBorder(bmp, Side.LEFT)
            val rightBar = findUniformBorder(bmp, Side.RIGHT)
            val topBar = findUniformBorder(bmp, Side.TOP)
            val bottomBar = findUniformBorder(bmp, Side.BOTTOM)

            // 只取面积 ≥ 画面 25% 的边框带中面积最大的一条。
            val best = listOfNotNull(leftBar, rightBar, topBar, bottomBar)
                .filter { it.depth * it.span >= totalPixels * 0.25 }
                .maxByOrNull { it.depth * it.span }

            // Plain candidates carry zero rectangles. buildLayoutSpec returns before reading them.
            val candidate = if (best == null) TokenRects("plain", null, IntArray(4), IntArray(4))
            else {
                val depth = best.depth; val side = best.side
                val isX = side == Side.LEFT || side == Side.RIGHT
                val alphaRect: IntArray; val rgbRect: IntArray
                if (isX) {
                    // 左/右：alpha 是 depth 宽、full-height 的条；RGB 是剩余宽度。
                    if (side == Side.LEFT) {
                        // Rectangles are (x, y, width, height) in scaled-bitmap pixels. The grey
                        // band is taken as the alpha region and the rest as colour.
                        alphaRect = intArrayOf(0, 0, depth, H)
                        rgbRect = intArrayOf(depth, 0, W - depth, H)
                    } else {
                        alphaRect = intArrayOf(W - depth, 0, depth, H)
                        rgbRect = intArrayOf(0, 0, W - depth, H)
                    }
                } else {
                    if (side == Side.TOP) {
                        alphaRect = intArrayOf(0, 0, W, depth)
                        rgbRect = intArrayOf(0, depth, W, H - depth)
                    } else {
                        alphaRect = intArrayOf(0, H - depth, W, depth)
                        rgbRect = intArrayOf(0, 0, W, H - depth)
                    }
                }
                // 任一区域亮度近乎均一则不作为候选。
                val alphaUniform = isRegionUniform(bmp, alphaRect)
                val rgbUniform = isRegionUniform(bmp, rgbRect)
                // A band that spans the whole frame leaves an empty colour rectangle.
                // isRegionUniform reports that as uniform, so such frames produce no candidate.
                if (alphaUniform.isUniform || rgbUniform.isUniform) null
                else {
                    // alpha 区内亮度 > 20 的内容包围框。
                    var minX = Int.MAX_VALUE; var minY = Int.MAX_VALUE; var maxX = -1; var maxY = -1
                    // This finds the bounding box of pixels brighter than luminance 20 inside the
                    // alpha rectangle. Only the custom_halfres_right test uses it.
                    for (y in alphaRect[1] until alphaRect[1] + alphaRect[3]) {
                        for (x in alphaRect[0] until alphaRect[0] + alphaRect[2]) {
                            val pix = bmp.getPixel(x, y)
                            val r = pix shr 16 and 0xFF; val g = pix shr 8 and 0xFF; val b = pix and 0xFF
                            val lum = 0.299 * r + 0.587 * g + 0.114 * b
                            if (lum > 20.0) {
                                if (x < minX) minX = x
                                if (y < minY) minY = y
                                if (x > maxX) maxX = x
                                if (y > maxY) maxY = y
                            }
                        }
                    }
                    val alphaActualW = if (maxX >= 0) (maxX - minX + 1) else 0
                    // maxX stays −1 only when no pixel passed the threshold, so this one check
                    // decides both sizes.
                    val alphaActualH = if (maxX >= 0) (maxY - minY + 1) else 0

                    // Each pair holds a band size and the matching frame size along the same axis.
                    val alphaDepth = if (isX) alphaRect[2] to W else alphaRect[3] to H
                    // Example: a left band 48 deep in a 96×54 bitmap gives depth 48/96=0.5 and
                    // span 54/54=1.0, so it counts as standard.
                    val alphaSpan = if (isX) alphaRect[3] to H else alphaRect[2] to W

                    // alpha 带厚度占画面 45%~70%、长度占 90%~110% 时视为标准半分布局。
                    val isStandard = isAspectInRange(alphaDepth.first, alphaDepth.second, 0.45, 0.7) &&
                               isAspectInRange(alphaSpan.first, alphaSpan.second, 0.9, 1.1)

                    // 标准布局落 side.tokenName；右侧 alpha 内容宽高都约为画面一半时落 custom_halfres_right；
                    // 其余落 custom_<方向>。
                    var tokenName = if (isStandard) side.tokenName
                                    else if (side == Side.RIGHT &&
                                        isAspectInRange(alphaActualW, W, 0.45, 0.7) &&
                                        isAspectInRange(alphaActualH, H, 0.45, 0.7))
                                        "custom_halfres_right"
                                    else "custom_${side.name.lowercase()}"
                    // 标准布局按半分重算矩形；非标准布局保留探测矩形且不记方向。
                    val (outRgb, outAlpha) = if (isStandard) buildSideRects(W, H, side) else Pair(rgbRect, alphaRect)
                    // Example: a right band 72 of 96 deep (0.75) is not standard. If its bright
                    // content is 50×30 in a 96×54 bitmap (0.52 and 0.56), the token becomes
                    // custom_halfres_right. Non-standard candidates carry no side, which makes
                    // buildLayoutSpec scale these rectangles instead of halving the frame.
                    TokenRects(tokenName, if (isStandard) side else null, outRgb, outAlpha)
                }
            }
            // The stored size is the source frame size, not the 96-wide bitmap size.
            if (candidate != null) candidates.add(LayoutCandidate(candidate, f.width, f.height))
        }
        return candidates
    }

    // ========== Bitmap 颜色判定 ==========

    /**
     * 从 [side] 边缘向中心逐列（左/右）或逐行（上/下）扫描，灰色像素占比 ≥95% 则计入边框带，
     * 遇到不满足的一行/列即停止。深度为 0 时返回 null。
     */
    fun findUniformBorder(bmp: Bitmap, side: Side): BorderCandidate? {
        val W = bmp.width; val H = bmp.height
        val isX = side == Side.LEFT || side == Side.RIGHT
        val dimA = if (isX) W else H     // 沿扫描方向的轴长
        val dimB = if (isX) H else W     // 扫描单位内部跨过的一轴长
        var depth = 0
        while (depth < dimA) {
            // For right and bottom bands, pick counts inward from the last column or row.
            val pick = if (side == Side.LEFT || side == Side.TOP) depth else (dimA - 1 - depth)
            var uniformCount = 0
            var total = 0
            if (isX) {
                // 逐列统计灰色像素
                for (y in 0 until H) {
                    if (isGrayPixel(bmp.getPixel(pick, y))) uniformCount++
                    total++
                }
            } else {
                for (x in 0 until W) {
                    if (isGrayPixel(bmp.getPixel(x, pick))) uniformCount++
                    total++
                }
            }
            // total is 0 only when the cross axis has no pixels.
            val ratio = if (total == 0) 0.0 else uniformCount.toDouble() / total
            // One line below 95% grey ends the band. A frame that is entirely grey yields a depth
            // equal to the full axis.
            if (ratio >= 0.95) depth++ else break  // 95% 单位均一才继续；含内容立即止扫
        }
        if (depth == 0) return null
        // span is the full length of the cross axis, so depth×span is the band area used by the
        // 25% filter.
        return BorderCandidate(depth, dimB, side)  // span = 扫描单位内部跨轴长
    }

    // ========== Token 尺寸构造 ==========

    /** 按 [side] 把画面对半分，返回 (rgb, alpha) 矩形。 */
    fun buildSideRects(W: Int, H: Int, side: Side): Pair<IntArray, IntArray> {
        // Integer halving gives the second half any odd pixel. Example: W=97 splits LEFT into
        // alpha (0,0,48,H) and colour (48,0,49,H).
        val halfW = W / 2
        val halfH = H / 2
        return when (side) {
            Side.LEFT  -> Pair(intArrayOf(halfW, 0, W - halfW, H), intArrayOf(0, 0, halfW, H))
            Side.RIGHT -> Pair(intArrayOf(0, 0, halfW, H),         intArrayOf(halfW, 0, W - halfW, H))
            Side.TOP   -> Pair(intArrayOf(0, halfH, W, H - halfH),  intArrayOf(0, 0, W, halfH))
            Side.BOTTOM-> Pair(intArrayOf(0, 0, W, halfH),          intArrayOf(0, halfH, W, H - halfH))
        }
    }

    fun buildLayoutSpec(candidate: LayoutCandidate): LayoutSpec? {
        // W and H are the source frame size recorded when the frame was sampled.
        val r = candidate.rects; val W = candidate.width; val H = candidate.height; val token = r.tokenFor
        val side = r.side
        val (outRgb, outAlpha) =
            if (token == "plain") {
                val fs = floatArrayOf(0f, 0f, 1f, 1f)
                // A plain winner keeps the real source size, unlike probe's 0×0 fallback.
                return LayoutSpec("plain", false, fs, null, W, H, scales = listOf(1.0, 1.0), layoutFrom = "geometry")
            }
            else {
                // The scaled height is recomputed as grabFrame computes it. Example: a source of
                // 1920×1080 sampled at 96×54 gives sx=20 and sy=20, so (0,0,60,54) becomes
                // (0,0,1200,1080).
                if (side == null) {
                    // 非标准布局：把 96 宽采样帧上的矩形按比例换算到原始尺寸。
                    val sx = W / 96.0; val sy = H.toDouble() / max(2, (96.0 * H / W).toInt())
                    (r.rgbRect.scaleRect(sx, sy) ?: return null) to (r.alphaRect.scaleRect(sx, sy) ?: return null)
                } else buildSideRects(W, H, side)
            }

        // 任一矩形越界即按普通视频处理。
        if (!isInsideFrame(outRgb, W, H) || !isInsideFrame(outAlpha, W, H)) {
            Log.w(TAG, "几何矩形越界，按普通视频处理：rgb=${outRgb.contentToString()} alpha=${outAlpha.contentToString()} frame=${W}x$H")
            // Returning null makes probe use its plain fallback.
            return null
        }
        // Example: (960,0,960,1080) in a 1920×1080 frame becomes (0.5, 0, 0.5, 1).
        val fs = outRgb.toNormalizedRect(W, H)
        val fa = outAlpha.toNormalizedRect(W, H)

        return LayoutSpec(token, true, fs, fa, W, H, scales = listOf(1.0, 1.0), layoutFrom = "geometry")
    }

    // ========== 像素与区域判定 ==========

    /** RGB 三通道最大差 ≤6 视为灰色像素。 */
    fun isGrayPixel(pixel: Int): Boolean {
        // Alpha is ignored. Example: channels 128, 133 and 135 differ by 7, so that pixel is not
        // grey.
        val r = pixel shr 16 and 0xFF
        val g = pixel shr 8 and 0xFF
        val b = pixel and 0xFF
        return maxOf(r, g, b) - minOf(r, g, b) <= 6
    }

    /** 区域亮度标准差 < 3 视为均一；空区域也视为均一。 */
    fun isRegionUniform(bmp: Bitmap, rect: IntArray): RegionUniformity {
        var sumV = 0.0; var sumV2 = 0.0; var count = 0
        for (y in rect[1] until rect[1] + rect[3]) {
            for (x in rect[0] until rect[0] + rect[2]) {
                val pix = bmp.getPixel(x, y)
                val r = pix shr 16 and 0xFF
                val g = pix shr 8 and 0xFF
                val b = pix and 0xFF
                val lum = 0.299 * r + 0.587 * g + 0.114 * b
                sumV += lum
                sumV2 += lum * lum
                count++
            }
        }
        // An empty rectangle, such as a colour region of width 0, counts as uniform.
        if (count == 0) return RegionUniformity(true)
        val mean = sumV / count
        // The variance is E[x²]−mean². Rounding can push it slightly below zero, which the next
        // line clamps to 0.
        val variance = (sumV2 / count) - (mean * mean)
        val stddev = if (variance > 0) sqrt(variance) else 0.0
        return RegionUniformity(stddev < 3.0)
    }

    fun allFramesIdentical(frames: ArrayList<SampledFrame>): Boolean {
        // Zero or one frame counts as identical. So a single frame with no candidate still
        // triggers exact resampling in probe.
        if (frames.size < 2) return true
        val first = frames.first().bitmap
        return frames.all { it.bitmap.sameAs(first) }
    }

    fun countUniqueFrames(frames: ArrayList<SampledFrame>): Int {
        val unique = ArrayList<Bitmap>()
        for (f in frames) {
            // Each frame is compared with sameAs against every distinct bitmap kept so far.
            if (unique.none { it.sameAs(f.bitmap) }) unique.add(f.bitmap)
        }
        return unique.size
    }

    // ========== 矩形工具 ==========

    fun isInsideFrame(rect: IntArray, frameW: Int, frameH: Int): Boolean =
        rect[0] >= 0 && rect[1] >= 0 && rect[2] > 0 && rect[3] > 0 &&
            rect[0] + rect[2] <= frameW && rect[1] + rect[3] <= frameH

    /**
     * The rectangle is (x, y, width, height). x and width are divided by the frame width, y and
     * height by the frame height.
     */
    fun IntArray.toNormalizedRect(frameW: Int, frameH: Int): FloatArray =
        floatArrayOf(this[0].toFloat() / frameW, this[1].toFloat() / frameH,
                     this[2].toFloat() / frameW, this[3].toFloat() / frameH)

    /** 按 [sx]/[sy] 缩放矩形；长度不为 4 时返回 null。 */
    fun IntArray.scaleRect(sx: Double, sy: Double): IntArray? {
        // Each value is rounded to the nearest integer after scaling.
        if (this.size != 4) return null
        return intArrayOf(Math.round(this[0] * sx).toInt(), Math.round(this[1] * sy).toInt(),
                          Math.round(this[2] * sx).toInt(), Math.round(this[3] * sy).toInt())
    }

    /** targetW/targetH 是否落在 [minRatio, maxRatio] 内（含边界）。 */
    fun isAspectInRange(targetW: Int, targetH: Int, minRatio: Double, maxRatio: Double): Boolean {
        // A non-positive denominator counts as out of range, which also covers a zero frame size.
        if (targetH <= 0) return false
        val ratio = targetW.toDouble() / targetH
        return ratio >= minRatio && ratio <= maxRatio
    }

}
