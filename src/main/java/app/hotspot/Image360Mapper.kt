/*
 * Builds an Image360 from JSON, or null when the object or its "url" is missing or null; missing
 * "hotspots" reach the list mapper as null and give an empty list.
 */
package app.hotspot

import app.model.Image360
import org.json.JSONObject

public class Image360Mapper(private val hotspotListMapper: HotspotListMapper = HotspotListMapper()) :
        Mapper<JSONObject?, Image360?> {
    override fun map(input: JSONObject?): Image360? {
        return if (input != null && !input.isNull("url")) {
            Image360(
                    input.optString("url"),
                    input.optString("author"),
                    hotspotListMapper.map(input.optJSONObject("hotspots"))
            )
        } else {
            null
        }
    }
}
