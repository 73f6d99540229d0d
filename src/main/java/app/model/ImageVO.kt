package app.model

import java.io.Serializable

import app.util.JsonUtil

import org.json.JSONObject

/**
 * Immutable data class whose instances ar created by the [Parser]
 *
 * @property url String the URL for the image
 * @property year Int the image's year
 * @property author String the image author
 * @property license list of licence IDs
 */
data class ImageVO(
        val year:Int,
        val url:String,
        val license:ArrayList<Int>,
        val copyright: String,
        val imageSourceUrl : String,
        val author: String,
        val width : Int,
        val height : Int)
    : Serializable
{
    /**
     * Instantiates [ImageVO] instances from JSONObjects
     */
    companion object Parser{

        /**
         * Creates and returns a new instance of [ImageVO] loaded from a JSONObject.
         * The method returns null if the supplied JSONObject is null or does not have an `url` field.
         *
         * @param json JSONObject?
         * @return ImageVO?
         */
        fun parse(json:JSONObject?):ImageVO?{
            // isNull is true both for a missing key and for a JSON null, so either one makes parse
            // return null. An empty string url still passes this check.
            if(json != null && !json.isNull("url")){
                val year = json.optInt("year",0)
                val url = json.optString("url","")
                val license = arrayListOf<Int>()
                // A missing or non-array value leaves the license list empty instead of failing.
                val licenseArray = json.optJSONArray("licence")
                licenseArray?.let {
                    for (index in 0 until it.length()){
                        // optInt turns an element that is not a number into 0, so such entries are
                        // kept as 0 rather than skipped.
                        license.add(it.optInt(index))
                    }
                }
                val copyright = JsonUtil.getString(json,"copyright","")
                val imageSourceUrl= JsonUtil.getString(json,"imageSourceURL","")
                val author = json.optString("author","")
                // A missing width or height becomes 0, so callers cannot tell an absent size from
                // a real zero.
                val width = json.optInt("width",0)
                val height = json.optInt("height",0)

                return ImageVO(year, url, license, copyright, imageSourceUrl, author, width, height)
            }else{
                return null
            }
        }
    }
}
