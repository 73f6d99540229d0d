/*
 * Grid card holder that adds author and travel-mode icons to TourCardViewHolder2. bindCard hides
 * the author, then picks the guide icon from the tour type and the nearby flag, and, only when the
 * build flavor enables travel modes, shows one of the four travel-mode icons. Each show method
 * sets the other three mode icons GONE before making its own VISIBLE, so at most one mode icon is
 * visible after it runs.
 */
package app.tour2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadatec.futurehistory.taunusstein.R;

import app.config.BuildFlavor;
import app.model.Tour;

class TourCardViewHolder extends TourCardViewHolder2 {

    private final TextView author;
    private final ImageView footIcon;
    private final ImageView bikeIcon;
    private final ImageView carIcon;
    private final ImageView wheelchairIcon;

    TourCardViewHolder(View v) {
        super(v);
        author = v.findViewById(R.id.tourAuthor);
        footIcon = v.findViewById(R.id.tourTravelModeByFootIcon);
        bikeIcon = v.findViewById(R.id.tourTravelModeByBikeIcon);
        carIcon = v.findViewById(R.id.tourTravelModeByCarIcon);
        wheelchairIcon = v.findViewById(R.id.tourTravelModeByWheelchairIcon);
    }

    private void showWheelchairIcon() {
        footIcon.setVisibility(View.GONE);
        bikeIcon.setVisibility(View.GONE);
        carIcon.setVisibility(View.GONE);
        wheelchairIcon.setVisibility(View.VISIBLE);
    }

    /**
     * A travel mode outside these four changes nothing, so a recycled holder keeps the mode icon a
     * previous bind left visible.
     */
    private void updateTravelModeIcon(Tour data) {
        if (data.getTravelMode() == Tour.TravelMode.BY_FOOT) {
            showFootIcon();
        } else if (data.getTravelMode() == Tour.TravelMode.BY_BIKE) {
            showBikeIcon();
        } else if (data.getTravelMode() == Tour.TravelMode.BY_CAR) {
            showCarIcon();
        } else if (data.getTravelMode() == Tour.TravelMode.BY_WHEELCHAIR) {
            showWheelchairIcon();
        }
    }

    /**
     * Grid cards never show the author, whatever the tour.
     */
    private void hideAuthor(Tour data) {
        author.setVisibility(View.GONE);
    }

    /**
     * The tour type takes precedence: WITH_GUIDE and SELF_GUIDED_COMMERCIAL win even when the tour
     * is nearby; the nearby flag only decides between the geofencing icon and hiding the icons for
     * other types.
     */
    private void updateGuideIcon(Tour data, boolean isNearby) {
        if (data.getType() == Tour.TourType.WITH_GUIDE) {
            showWithGuideIcon();
        } else if (data.getType() == Tour.TourType.SELF_GUIDED_COMMERCIAL) {
            showSelfGuidedIcon();
        } else if (isNearby) {
            showGeofencingIcon();
        } else {
            hideTravelIcons();
        }
    }

    /**
     * The guide icon is set before the travel-mode icon.
     */
    private void bindIcons(Tour data, boolean isNearby) {
        updateGuideIcon(data, isNearby);

        if (BuildFlavor.isTravelModeEnabled()) {
            updateTravelModeIcon(data);
        }
    }

    private void showBikeIcon() {
        footIcon.setVisibility(View.GONE);
        carIcon.setVisibility(View.GONE);
        wheelchairIcon.setVisibility(View.GONE);
        bikeIcon.setVisibility(View.VISIBLE);
    }

    private void showCarIcon() {
        footIcon.setVisibility(View.GONE);
        bikeIcon.setVisibility(View.GONE);
        wheelchairIcon.setVisibility(View.GONE);
        carIcon.setVisibility(View.VISIBLE);
    }

    private void showFootIcon() {
        bikeIcon.setVisibility(View.GONE);
        carIcon.setVisibility(View.GONE);
        wheelchairIcon.setVisibility(View.GONE);
        footIcon.setVisibility(View.VISIBLE);
    }

    /**
     * isNearby is unboxed when passed on, so a null value would throw NullPointerException.
     */
    public void bindCard(Tour data, Boolean isNearby) {
        hideAuthor(data);
        bindIcons(data, isNearby);
    }
}
