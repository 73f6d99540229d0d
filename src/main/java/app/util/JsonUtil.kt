package app.util

import org.json.JSONObject

/** Reads string fields of the API's JSON with a default for a missing or null value. */
object JsonUtil {
    @JvmStatic
    fun getString(json: JSONObject, key: String, default: String): String = optString(json, key, default)!!

    @JvmStatic
    fun optString(json: JSONObject, key: String, default: String?): String? =
        if (json.isNull(key)) default else json.optString(key)
}
