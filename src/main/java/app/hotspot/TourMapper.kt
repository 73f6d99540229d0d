/*
 * Reads a tour's JSON object into a Tour. Integer codes for type and travel mode go through the
 * Tour enums' fromValue, while the category code is passed on as a raw int. Two audio code objects
 * are read by Gson into string-to-int maps, and the "sights" array goes to the injected list
 * mapper. Other fields are read with explicit fallbacks.
 */
package app.hotspot

import app.model.Sight
import app.model.Tour
import app.util.JsonUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONObject

public class TourMapper(private val sightDataListMapper: ListMapper<JSONArray?, List<Sight>>) :
        Mapper<JSONObject, Tour> {

    override fun map(input: JSONObject): Tour {

        val type = input.optInt("tourType", 0)
        val tourTravelMode = input.optInt("tourTravelMode", 0)
        val tourCategory = input.optInt("tourCategory", 0)
        // The TypeToken keeps the Map<String, Int> type arguments past erasure for both Gson reads
        // below.
        val tourAudioAssignmentToken = object : TypeToken<Map<String, Int>>() {}.type

        // Missing code objects give empty maps
        val audioCodesToCamera: Map<String, Int> = Gson().fromJson<Map<String, Int>?>(
                input.optJSONObject("tourAudioTransmitCode")?.toString(), tourAudioAssignmentToken) ?: emptyMap()

        val cameraToAudioCodes: Map<String, Int> = Gson().fromJson<Map<String, Int>?>(
                input.optJSONObject("tourAudioReceiveCode")?.toString(), tourAudioAssignmentToken) ?: emptyMap()

        // The list mapper's result is copied into a new ArrayList, which Tour receives; a missing
        // "sights" array reaches the mapper as null.
        val sights = sightDataListMapper.map(input.optJSONArray("sights")).toCollection(ArrayList())

        // Missing "id" and "userId" become -1 and the other numeric fields 0; "tourKml" alone
        // falls back to null, and "tourLanguage" is lowercased, so "DE" becomes "de".
        return Tour(
                input.optInt("id", -1),
                input.optString("title", ""),
                input.optString("description", ""),
                input.optString("userName", ""),
                JsonUtil.optString(input, "userPictureUrl", ""),
                input.optInt("userId", -1),
                input.optInt("downloadSize", 0),
                input.optInt("length", 0),
                input.optString("tourLanguage", "").lowercase(),
                Tour.TourType.fromValue(type),
                JsonUtil.optString(input, "purchaseId", ""),
                input.optInt("lastModified", 0),
                input.optDouble("startSightLat", 0.0),
                input.optDouble("startSightLng", 0.0),
                input.optString("tourThumbnail", ""),
                input.optString("tourLocationName", ""),
                input.optInt("tourDurationTime", 0),
                Tour.TravelMode.fromValue(tourTravelMode),
                tourCategory,
                audioCodesToCamera,
                cameraToAudioCodes,
                JsonUtil.optString(input, "tourKml", null),
                sights
        )
    }
}
