/*
 * Turns each sight into one cluster item placed at that sight's latitude and longitude, keeping
 * the input order.
 */
package markers

import com.google.android.gms.maps.model.LatLng
import app.model.Sight
import app.model.SightCluster

/**
 * Map sights to a list of [SightCluster] objects.
 */
fun List<Sight>.toMarkers(): List<SightCluster> {
    // The capacity is preset to the sight count, and one cluster is added per sight.
    return ArrayList<SightCluster>(size).apply {
        for (sight in this@toMarkers) {
            add(SightCluster().apply {
                this.position = LatLng(sight.latitude, sight.longitude)
                this.sight = sight
            })
        }
    }
}
