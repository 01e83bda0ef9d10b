package app.syvoza

import java.io.RandomAccessFile
import org.json.JSONObject

/** 读取 MP4 顶层 "vapc" box 里的 VAP JSON 配置。 */
object VapReader {

    /** 视频帧宽高，及 RGB / alpha 矩形（[x, y, w, h]，像素）。 */
    class Info(val width: Int, val height: Int, val rgb: IntArray, val alpha: IntArray)

    /** 没有 vapc box 或读取失败时返回 null。 */
    fun read(path: String): Info? {
        return try {
            RandomAccessFile(path, "r").use { file ->
                val end = file.length()
                var pos = 0L
                // 逐个跳过顶层 box：4 字节大端 size + 4 字节 type。
                while (pos + 8 <= end) {
                    file.seek(pos)
                    var size = file.readInt().toLong() and 0xFFFFFFFFL
                    val type = ByteArray(4).also { file.readFully(it) }.toString(Charsets.US_ASCII)
                    var header = 8L
                    // size 1: a 64-bit size follows; size 0: the box runs to the end of the file.
                    if (size == 1L) { size = file.readLong(); header = 16L }
                    else if (size == 0L) size = end - pos
                    if (size < header || pos + size > end) return null
                    if (type == "vapc") {
                        val payload = ByteArray((size - header).toInt()).also { file.readFully(it) }
                        return parse(String(payload, Charsets.UTF_8))
                    }
                    pos += size
                }
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /** 配置形如 {"info": {"videoW", "videoH", "rgbFrame": [x,y,w,h], "aFrame": [x,y,w,h]}}。 */
    private fun parse(json: String): Info {
        val info = JSONObject(json).getJSONObject("info")
        fun rect(name: String) = info.getJSONArray(name).let { a -> IntArray(4) { a.getInt(it) } }
        return Info(info.getInt("videoW"), info.getInt("videoH"), rect("rgbFrame"), rect("aFrame"))
    }
}
