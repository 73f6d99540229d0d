/*
 * Turns a JSON object of hotspots into a list: Gson reads it as a map of HotspotDto, and each
 * entry becomes a video or text Hotspot that carries its map key.
 */
package app.hotspot

import app.model.Hotspot
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class HotspotListMapper : ListMapper<JSONObject?, List<Hotspot>> {

    override fun map(input: JSONObject?): List<Hotspot> {
        return if (input != null) {
            // The TypeToken keeps the Map<String, HotspotDto> type arguments that erasure would
            // drop.
            val typeOfHashMap = object : TypeToken<Map<String, HotspotDto>>() {}.type
            val gson = Gson()
            val map = gson.fromJson<Map<String, HotspotDto>>(input.toString(), typeOfHashMap)
            // Types other than "video" or "text", and a null type, are dropped; a missing URL or
            // text becomes an empty string.
            map.entries.mapNotNull { (key, dto) ->
                when (dto.getType()) {
                    "video" -> Hotspot.Video(key, dto.getPositionX(), dto.getPositionY(), dto.getVideoUrl() ?: "")
                    "text" -> Hotspot.Text(key, dto.getPositionX(), dto.getPositionY(), dto.getText() ?: "")
                    else -> null
                }
            }.toList()
        } else listOf()
    }
}
