/*
 * Maps each element of a JSON array, in index order, to a Sight through the given SightMapper; a
 * null array gives an empty list.
 */
package app.hotspot

import app.model.Sight
import org.json.JSONArray

public class SightListMapper(private val mapper: SightMapper) : ListMapper<JSONArray?, List<Sight>> {

    override fun map(input: JSONArray?): List<Sight> {
        val sights = mutableListOf<Sight>()
        input?.let {
            (0 until it.length()).forEach { i ->
                sights.add(mapper.map(it.optJSONObject(i)))
            }
        }
        return sights
    }
}
