package app.config

import org.json.JSONObject

/**
 * Reads the API's JSON fields. A localized field is an object keyed by language code, such as
 * "title": {"de": "…", "en": "…"}.
 */
object JsonFields {
    /** The strings of an array field; a single string counts as a list of one. */
    fun readStringList(json: JSONObject, key: String): List<String> {
        val array = json.optJSONArray(key) ?: return listOfNotNull(readString(json, key))
        return (0 until array.length()).mapNotNull { array.optString(it, null) }
    }

    fun readIntList(json: JSONObject, key: String): List<Int> {
        val array = json.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).map { array.optInt(it) }
    }

    /** The field's non-empty texts in the given languages. */
    fun readLocalized(json: JSONObject, languages: List<String>, key: String): Map<String, String> {
        val values = json.optJSONObject(key) ?: return HashMap()
        return languages.mapNotNull { language -> readString(values, language)?.let { language to it } }
            .toMap(HashMap())
    }

    /** The field's text, or null when it is missing, null or empty. */
    fun readString(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else json.optString(key).takeIf { it.isNotEmpty() }
}
