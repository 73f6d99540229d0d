/*
 * Reads one sight's JSON object into a Sight field by field, passing every value positionally to
 * the Sight constructor. The "localizations" list is read first because the localized fields are
 * read against it. Nested images go to ImageVO.Parser and the Image360Mapper; the main image is
 * required, while the overlay and 360 image may be null.
 */
package app.hotspot

import app.config.JsonFields
import app.model.ImageVO
import app.model.Sight
import org.json.JSONObject
import java.util.Locale

class SightMapper(private val image360DataMapper: Image360Mapper = Image360Mapper()) : Mapper<JSONObject, Sight> {

    override fun map(input: JSONObject): Sight {

        val languages = JsonFields.readStringList(input, "localizations")

        val title = JsonFields.readLocalized(input, languages, "title")
        val teaser = JsonFields.readLocalized(input, languages, "teaser")
        val text = JsonFields.readLocalized(input, languages, "text")
        val audioUrl = JsonFields.readLocalized(input, languages, "audioURL")
        val videoUrl = JsonFields.readLocalized(input, languages, "videoURL")

        val id = input.optInt("id")
        // Lowercasing with Locale.ENGLISH gives the same code whatever the device locale is.
        val sourceLang = input.optString("sourceLanguage", "").lowercase(Locale.ENGLISH)

        val videoAr = input.optBoolean("videoAR", false)
        val videoArDescription = JsonFields.readString(input, "videoARdescription")
        val hasArView = input.optBoolean("hasARView", false)
        // optDouble without a fallback yields NaN for a missing or non-numeric coordinate, view
        // direction or angle.
        val latitude = input.optDouble("lat")
        val longitude = input.optDouble("lng")
        val viewDirection = input.optDouble("viewDirection")

        val angle = input.optDouble("angle")
        // Only a case-insensitive "landscape" sets landscape; any other value or a missing key
        // gives false. Missing "showYear" and "showOnMap" default to true.
        val landscape = input.optString("aspectRatio").equals("landscape", ignoreCase = true)
        val showYearBuilt = input.optBoolean("showYear", true)
        val showOnMap = input.optBoolean("showOnMap", true)

        // A null result from the parser throws NullPointerException here, so every sight needs an
        // "imageMain" the parser accepts.
        val imageMain = ImageVO.Parser.parse(input.optJSONObject("imageMain"))!!
        val imageOverlay = ImageVO.Parser.parse(input.optJSONObject("imageOverlay"))
        val image360 = image360DataMapper.map(input.optJSONObject("image360"))
        val imageThumbnailUrl = JsonFields.readString(input, "imageThumbnailURL")

        val userId = input.optInt("userId")
        val userName = input.optString("userName")
        val purchaseId = JsonFields.readStringList(input, "purchaseId")

        val categories = JsonFields.readIntList(input, "categories")
        val tags = JsonFields.readIntList(input, "tags")

        val created = input.optInt("created")
        val changed = input.optInt("changed")

        return Sight(
                id, sourceLang, languages, title, teaser, text, audioUrl, videoUrl, videoAr, videoArDescription, hasArView,
                latitude, longitude, viewDirection, angle, landscape, showYearBuilt, showOnMap,
                imageMain, imageOverlay, image360, imageThumbnailUrl, userId, userName, purchaseId,
                categories, tags, created, changed)
    }

}
