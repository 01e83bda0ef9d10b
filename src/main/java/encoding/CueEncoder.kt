package encoding

import org.json.JSONArray
import org.json.JSONObject

/** Encodes cues and their duration as UTF-8 JSON: {"durationUs": ..., "cues": [text, ...]}. */
object CueEncoder {
    @JvmStatic
    fun encode(durationUs: Long, cues: List<CharSequence>): ByteArray {
        val texts = JSONArray()
        cues.forEach { texts.put(it.toString()) }
        return JSONObject().put("durationUs", durationUs).put("cues", texts).toString().toByteArray(Charsets.UTF_8)
    }
}
