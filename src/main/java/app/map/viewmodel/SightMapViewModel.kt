/*
 * Holds the map state for one sight within a tour: it looks up the tour lazily through the
 * repository, builds camera bounds and the sight's marker, and draws onto a GoogleMap either a
 * route polyline decoded from a directions JSON response or the tour's KML layer. The drawn
 * polyline is kept in a field, so shouldDrawRoute can refuse a second route, stylePolyline can
 * restyle it and clearPolyline can remove it. The map and context are passed into each drawing
 * call rather than stored.
 */
package app.map.viewmodel

import android.content.Context
import android.location.Location
import android.util.Base64
import androidx.lifecycle.ViewModel
import app.map2.MapMarkerHelper
import app.model.Sight
import app.model.Tour
import app.sight.SightsManager
import app.tour.repository.TourRepository
import com.quadatec.futurehistory.FutureHistoryApplication
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil
import com.google.maps.android.collections.GroundOverlayManager
import com.google.maps.android.collections.MarkerManager
import com.google.maps.android.collections.PolygonManager
import com.google.maps.android.collections.PolylineManager
import com.google.maps.android.data.kml.KmlLayer
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParserException
import java.io.ByteArrayInputStream
import java.io.IOException

class SightMapViewModel
internal constructor(
    val sight: Sight,
    tourId: Int,
    private val tourRepository: TourRepository,
    private val sightsManager: SightsManager,
) : ViewModel() {
  // Set by drawRoute and reset by clearPolyline; while it is non-null, shouldDrawRoute returns
  // false.
  private var routePolyline: Polyline? = null
  private var kmlLayer: KmlLayer? = null

  // Looked up once, on first access; the tour?. uses below cover a null result.
  private val tour by
      lazy { tourRepository.getTourById(tourId) }

  // True only when the tour exists, has sights, and its first sight has the same id as this sight.
  private val isFirstSight by
      lazy {
        tour?.sights?.firstOrNull()?.let { sight.getSightId() == it.getSightId() }
            ?: false
      }

  private val sightLatLng by
      lazy { LatLng(sight.latitude, sight.longitude) }

  // Title in the language that sightsManager resolves for this sight, computed once.
  val localizedName by
      lazy {
        val lang = sightsManager.resolveLanguage(sight)
        sight.getTitle(lang)
      }

  // The mode picked in the toggle; until then the tour's, with BY_FOOT when the tour is not found
  // or has no mode.
  var travelMode: Tour.TravelMode? = null
    get() = field ?: tour?.travelMode ?: Tour.TravelMode.BY_FOOT

  // True when the tour has non-blank KML text; false when the tour or its KML text is missing.
  val hasKmlData by lazy { !tour?.kmlData.isNullOrBlank() }

  private val hasPolyline: Boolean
    get() = routePolyline != null

  // With a null location the bounds hold only the sight's point; otherwise they span both points.
  fun buildBounds(currentLocation: Location?): LatLngBounds =
      LatLngBounds.Builder().apply {
        currentLocation?.let { include(LatLng(it.latitude, it.longitude)) }
        include(sightLatLng)
      }.build()

  // Reads the bounds of the first route; a missing key or an empty routes array makes org.json
  // throw JSONException.
  fun parseBounds(directions: JSONObject): LatLngBounds {
    val northeast =
        directions.getJSONArray(ROUTES).getJSONObject(0).getJSONObject(BOUNDS).getJSONObject(
            NORTHEAST
        )
    val southwest =
        directions.getJSONArray(ROUTES).getJSONObject(0).getJSONObject(BOUNDS).getJSONObject(
            SOUTHWEST
        )

    return LatLngBounds(
        LatLng(southwest.getDouble(LATITUDE), southwest.getDouble(LONGITUDE)),
        LatLng(northeast.getDouble(LATITUDE), northeast.getDouble(LONGITUDE)),
    )
  }

  // Centred, flat marker at the sight, using the selected-state bitmap from MapMarkerHelper.
  fun createMarkerOptions(application: FutureHistoryApplication): MarkerOptions =
      MarkerOptions().apply {
        position(sightLatLng)
        flat(true)
        anchor(0.5f, 0.5f)
        icon(
            BitmapDescriptorFactory.fromBitmap(
                MapMarkerHelper.createSelectedBitmap(application),
            ),
        )
      }

  // Same as !hasPolyline && (!hasKmlData || isFirstSight). So with KML, a route is drawn only
  // for the tour's first sight. Once a polyline exists, it never is.
  fun shouldDrawRoute() =
      (!hasPolyline && !hasKmlData) || (!hasPolyline && hasKmlData && isFirstSight)

  // After this, shouldDrawRoute can return true again.
  fun clearPolyline() {
    routePolyline?.remove()
    routePolyline = null
  }

  fun drawRoute(
      map: GoogleMap,
      directions: JSONObject,
      width: Float,
      primaryColor: Int,
  ) {
    // Encoded polyline of the first route's overview, in the format that PolyUtil.decode reads.
    val encodedPath =
        directions
            .getJSONArray(ROUTES)
            .getJSONObject(0)
            .getJSONObject(OVERVIEW_POLYLINE)
            .getString(POINTS)
            .trim()

    routePolyline =
        map.addPolyline(
            PolylineOptions()
                .addAll(PolyUtil.decode(encodedPath))
                .color(primaryColor)
                .width(width),
        )
  }

  fun loadKml(context: Context, map: GoogleMap) {
    // Separate collection managers let KmlLayer add its markers, polygons, polylines and ground
    // overlays to this map.
    val markerManager = MarkerManager(map)
    val groundOverlayManager = GroundOverlayManager(map)
    val polygonManager = PolygonManager(map)
    val polylineManager = PolylineManager(map)
    try {
      // The tour's KML is stored as Base64 text and is decoded to bytes here.
      val kmlData = Base64.decode(tour?.kmlData, Base64.DEFAULT)
      val strKml = String(kmlData, Charsets.UTF_8).toByteArray(Charsets.UTF_8)
      val stream = ByteArrayInputStream(strKml)

      val renderer =
          KmlLayer(
              map,
              stream,
              context,
              markerManager,
              polygonManager,
              polylineManager,
              groundOverlayManager,
              null,
          )

      renderer.addLayerToMap()
      // Kept only if addLayerToMap() returns normally. IO and XML parse failures are logged and
      // leave the field unchanged.
      kmlLayer = renderer
    } catch (e: IOException) {
      e.printStackTrace()
    } catch (e: XmlPullParserException) {
      e.printStackTrace()
    }
  }

  // Does nothing when no route has been drawn.
  fun stylePolyline(width: Float, primaryColor: Int) {
    routePolyline?.let {
      it.width = width
      it.color = primaryColor
    }
  }

  // Keys that parseBounds and drawRoute read from the directions JSON.
  companion object {
    private const val OVERVIEW_POLYLINE = "overview_polyline"
    private const val POINTS = "points"
    private const val ROUTES = "routes"
    private const val BOUNDS = "bounds"
    private const val NORTHEAST = "northeast"
    private const val SOUTHWEST = "southwest"
    private const val LATITUDE = "lat"
    private const val LONGITUDE = "lng"
  }
}
