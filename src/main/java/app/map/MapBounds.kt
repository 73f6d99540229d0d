/*
 * Grows a LatLngBounds symmetrically on every side by a fraction of its own span.
 */
package app.map

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

fun LatLngBounds.expand(percent: Double): LatLngBounds {
    // Each side moves by half the span times percent, so a 2° latitude span with percent 0.1
    // becomes 2.2°.
    val dLat = (this.northeast.latitude - this.southwest.latitude) / 2 * percent
    val dLng = (this.northeast.longitude - this.southwest.longitude) / 2 * percent

    return LatLngBounds(
        LatLng(southwest.latitude - dLat, southwest.longitude - dLng),
        LatLng(northeast.latitude + dLat, northeast.longitude + dLng)
    )
}
