/*
 * Binds one Tour into a card view for a RecyclerView list. bind is the single entry point. It
 * fills the title, then either the location name or the duration depending on the build flavor,
 * then both distance texts, the Glide thumbnail, a click handler and an accessibility description.
 * bind never calls the travel-type icon methods, so callers pick which icon shows. Views are
 * looked up once in the constructor and reused when RecyclerView recycles the holder for other
 * tours.
 */
package app.tour2

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.quadatec.futurehistory.taunusstein.R
import app.config.AuthHelper
import app.config.BuildFlavor
import app.dialog.TourListener
import util.HtmlFormatter
import java.text.DecimalFormat
import java.text.NumberFormat
import app.model.Tour

/**
 * Abstract, so subclasses supply the concrete holder, and showSelfGuidedIcon and showWithGuideIcon
 * are open for them to override.
 */
internal abstract class TourCardViewHolder2(
        itemView: View
) : RecyclerView.ViewHolder(itemView) {
    private val root: View = itemView

    private var title: TextView = itemView.findViewById(R.id.tourTitle)
    private val distanceFromUser: TextView = itemView.findViewById(R.id.tourDistanceFromLocationToTourStart)
    private val tourDistance: TextView = itemView.findViewById(R.id.tourDistance)

    private val locationNameContainer: LinearLayout = itemView.findViewById(R.id.tourLocationNameContainer)
    private val locationName: TextView = itemView.findViewById(R.id.tourLocationName)

    private val durationContainer: LinearLayout = itemView.findViewById(R.id.tourDurationTimeContainer)
    private val durationTime: TextView = itemView.findViewById(R.id.tourDurationTime)

    private val selfGuidedIcon: ImageView = itemView.findViewById(R.id.tourTypeSelfGuidedCommercialIcon)
    private val withGuideIcon: ImageView = itemView.findViewById(R.id.tourTypeWithGuide)
    private val geofencingIcon: ImageView = itemView.findViewById(R.id.tourTypeGeofencing)

    private val thumb: ImageView = itemView.findViewById(R.id.tourPreviewThumb)
    private val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)

    /**
     * Overwrites the texts, container visibility, thumbnail, click listener and description left
     * by the previously bound tour, which matters because holders are reused. The icons are not
     * touched here.
     */
    fun bind(tour: Tour, clickListener: TourListener) {
        setTitle(tour)
        setLocationOrDuration(tour)
        setDistanceFromUser(tour)
        setTourDistance(tour)
        loadThumbnail(tour)
        // The lambda captures this tour, so a click reports the tour bound most recently.
        root.setOnClickListener { clickListener.onTourChosen(tour) }
        root.contentDescription = buildContentDescription(root.context, tour)
    }

    /**
     * Each of the three show methods hides the other two icons so that only one is visible, while
     * hideTravelIcons hides all three.
     */
    open fun showSelfGuidedIcon() {
        withGuideIcon.visibility = View.GONE
        geofencingIcon.visibility = View.GONE
        selfGuidedIcon.visibility = View.VISIBLE
    }

    open fun showWithGuideIcon() {
        selfGuidedIcon.visibility = View.GONE
        geofencingIcon.visibility = View.GONE
        withGuideIcon.visibility = View.VISIBLE
    }

    fun hideTravelIcons() {
        selfGuidedIcon.visibility = View.GONE
        withGuideIcon.visibility = View.GONE
        geofencingIcon.visibility = View.GONE
    }

    fun showGeofencingIcon() {
        withGuideIcon.visibility = View.GONE
        selfGuidedIcon.visibility = View.GONE
        geofencingIcon.visibility = View.VISIBLE
    }

    /**
     * Exactly one of the two containers ends up visible, chosen by the build flavor flag.
     */
    private fun setLocationOrDuration(tour: Tour) {
        if (BuildFlavor.isLocationNameVisible()) {
            setLocationName(tour)
        } else {
            setDurationTime(tour)
        }
    }

    private fun setTitle(tour: Tour) {
        // The title is passed through HtmlFormatter.fromHtml instead of being set raw; the content
        // description below uses tour.title unconverted.
        title.text = HtmlFormatter.fromHtml(tour.title)
    }

    private fun setLocationName(tour: Tour) {
        locationName.text = tour.locationName
        showLocationName()
    }

    private fun showLocationName() {
        durationContainer.visibility = View.GONE
        locationNameContainer.visibility = View.VISIBLE
    }

    private fun setDurationTime(tour: Tour) {
        // Minutes become hours with at most two decimals and no trailing zeros, so 90 gives 1.5,
        // 100 gives 1.67 and 60 gives 1. The decimal separator comes from the default locale.
        val format: NumberFormat = DecimalFormat("##.##")
        durationTime.text = durationTime.context.getString(
            R.string.tour_duration_time_in_hours,
            format.format((tour.durationInMinutes / 60.0F).toDouble())
        )
        showDurationTime()
    }

    private fun showDurationTime() {
        locationNameContainer.visibility = View.GONE
        durationContainer.visibility = View.VISIBLE
    }

    private fun setDistanceFromUser(tour: Tour) {
        val context = distanceFromUser.context
        // Formatting of the distance text is delegated to Tour, which receives this view's
        // context.
        distanceFromUser.text = tour.getDistanceToTourStartString(context)
    }

    private fun setTourDistance(tour: Tour) {
        val context = tourDistance.context
        tourDistance.text = tour.getDistanceString(context)
    }

    private fun loadThumbnail(tour: Tour) {
        val context = thumb.context
        val tourUrl = tour.thumbnailUrl

        // With no URL no request is made; the spinner is hidden and any earlier image cleared.
        if (tourUrl.isEmpty()) {
            progressBar.visibility = View.GONE
            // Clearing cancels any pending Glide load for this recycled view, so an image
            // requested for an earlier tour cannot land in it.
            Glide.with(context).clear(thumb)
        } else {
            // The model comes from AuthHelper.createRequest rather than the bare URL. The
            // signature keys Glide's cache on thumbnailCacheKey, so a new key forces a fresh load
            // for the same URL.
            Glide.with(context)
                    .load(AuthHelper.createRequest(tourUrl))
                    .apply(
                    RequestOptions().signature(ObjectKey(tour.thumbnailCacheKey))
                    )
                    .listener(object : RequestListener<Drawable> {
                        override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable?>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                        ): Boolean {
                            // Returning false from either callback lets Glide go on to set the
                            // result into thumb itself; the listener only hides the progress bar.
                            progressBar.visibility = View.GONE
                            return false
                        }

                        override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                        ): Boolean {
                            progressBar.visibility = View.GONE
                            return false
                        }
                    })
                    .into(thumb)
        }
    }

    /**
     * Builds the text announced by screen readers: title, travel mode, duration, distance to the
     * start and tour length, joined by ", ".
     */
    private fun buildContentDescription(context: Context, tour: Tour): String {
        val resources = context.resources
        val travelModeString = resources.getString(
            when (tour.travelMode) {
                Tour.TravelMode.BY_FOOT -> R.string.a11y_tour_card_travel_mode_by_walk
                Tour.TravelMode.BY_BIKE -> R.string.a11y_tour_card_travel_mode_by_bike
                Tour.TravelMode.BY_CAR -> R.string.a11y_tour_card_travel_mode_by_car
                Tour.TravelMode.BY_WHEELCHAIR -> R.string.a11y_tour_card_travel_mode_by_wheelchair
            })
        // Duration uses the same ##.## hours formatting as the visible text, but with the a11y
        // string, and is then wrapped in the tour-detail duration string.
        val durationTimeString = resources.getString(
            R.string.a11y_tour_duration_time_in_hours,
            DecimalFormat("##.##").format(
                (tour.durationInMinutes / 60.0F).toDouble()
            )
        )
        val durationString = resources.getString(
            R.string.tour_detail_tour_duration, durationTimeString
        )
        val distanceFromUserString = resources.getString(
            R.string.tour_detail_distance_to_tour_start, tour.getDistanceToTourStartString(context)
        )
        val distanceString = resources.getString(
            R.string.tour_detail_tour_distance, tour.getDistanceString(context)
        )
        return tour.title + ", " +
               travelModeString + ", " +
               durationString + ", " +
               distanceFromUserString + ", " +
               distanceString
    }
}
