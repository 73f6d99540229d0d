/*
 * Shows a map that guides the user from their current position to one sight. It fetches a
 * directions route for the chosen travel mode and switches to an arrival panel when the user is
 * close. onCreate builds the view model from the intent extras, wires the sensor, fab, bottom bar
 * and touch handling, then waits for a layout pass before initMap. initMap asks for location
 * permission if needed, and otherwise loads the map asynchronously. Once the map is ready,
 * location updates start, and each fix updates distance, arrival state, title, camera and route.
 * The camera is driven by shared flags (trackingEnabled, rotationEnabled, cameraSettled) and by
 * cameraCallback, whose non-null value marks an animation in flight and blocks further tracking
 * moves until it finishes or is cancelled.
 */
package com.quadatec.futurehistory.sight;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.ViewModelProvider;

import app.config.LocationTracker;
import app.di.DependencyFactory;
import app.logging.Logs;
import app.map.viewmodel.SightMapViewModel;
import app.map.viewmodel.SightMapViewModelFactory;
import app.map2.DirectionsUrlBuilder;
import app.model.Sight;
import app.model.Tour;
import app.sight.ApiClient;
import app.theme.ThemeHelper;

import com.quadatec.futurehistory.maps.TouchSupportMapFragment;
import com.quadatec.futurehistory.sensor.OrientationProvider;
import com.quadatec.futurehistory.sensor.SensorOrientationProvider;
import com.quadatec.futurehistory.sight.audio.AudioPlayerActivity;
import com.quadatec.futurehistory.taunusstein.R;
import com.quadatec.futurehistory.tour.list.TourListActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.bjornson.custom.TypefaceTextView;

import java.util.Objects;

import org.json.JSONObject;

public class SightNavigationActivity extends AudioPlayerActivity {
    /**
     * Matched in onRequestPermissionsResult: a grant retries initMap, and a denial closes the
     * activity.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 201;
    private static final String EXTRA_SIGHT = "sight";
    private static final String EXTRA_TOUR_ID = "selectedTourId";

    private SightMapViewModel viewModel;
    private TouchSupportMapFragment mapFragment;
    private GoogleMap map;
    /**
     * Set by createCameraCallback before each animation and cleared by both of its outcomes;
     * moveCameraToLocation does nothing while it is non-null.
     */
    private GoogleMap.CancelableCallback cameraCallback;
    /**
     * Arrival uses hysteresis in updateLocationState. When locked is true, distance and arrival
     * checks are skipped, and the bottom button closes the screen as it does on arrival.
     */
    private boolean arrived;
    private boolean locked;
    /**
     * Latest orientation[0] from the sensor; applied to the camera only while rotationEnabled is
     * true.
     */
    private float bearing = 0f;
    private boolean rotationEnabled = true;
    private boolean trackingEnabled = false;
    /**
     * Becomes true when a camera animation finishes and is reset on every tracking-mode switch.
     * Once it is true with rotation on, tracking moves jump instead of animating.
     */
    private boolean cameraSettled;
    private LocationTracker locationTracker;
    private SensorOrientationProvider orientationSensor;
    private FloatingActionButton locationOrRotationFab;
    private View bottomLayout;
    private MaterialButton bottomButton;
    private TextView bottomInfo;
    private RadioGroup travelModeToggle;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, compared on ACTION_UP to tell a drag from a
     * press.
     */
    private float touchStartX;
    private float touchStartY;
    /**
     * Tracking state saved at touch-down, because tracking is suspended for the length of each
     * touch.
     */
    private boolean wasTracking;
    private TouchSupportMapFragment.TouchListener touchListener;
    private TypefaceTextView autoRotateButton;

    /**
     * The tour id is read back with getIntExtra, which yields -1 when the extra is absent.
     */
    public static Intent createIntent(Context context, Sight sight, Integer selectedTourId) {
        Intent intent = new Intent(context, SightNavigationActivity.class);
        intent.putExtra(EXTRA_SIGHT, sight);
        intent.putExtra(EXTRA_TOUR_ID, selectedTourId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        Intent intent = getIntent();
        Sight sight = (Sight) intent.getSerializableExtra(EXTRA_SIGHT);
        int tourId = intent.getIntExtra(EXTRA_TOUR_ID, -1);
        SightMapViewModelFactory factory = DependencyFactory.createSightMapViewModelFactory(getApp(), sight, tourId);
        viewModel = new ViewModelProvider(this, factory).get(SightMapViewModel.class);

        // buildTitle needs the view model, so it must already be created at this point.
        super.setToolbarTitle(buildTitle());
        setupOrientationSensor();
        setupFab();
        setupBottomBar();
        hideFakeArrival();
        setupTouchListener();

        // initMap is deferred to the first global layout of this button, so the map is set up
        // after the views are laid out. The listener removes itself, so this path runs initMap
        // once.
        autoRotateButton = findViewById(R.id.navigation_autorotate_button);
        autoRotateButton
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        initMap();
                        autoRotateButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        // Keeps the display on for as long as this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public Sight getMedia() {
        return viewModel.getSight();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tracker is null until onMapReady creates it, so location updates resume only after
        // the map has loaded once.
        orientationSensor.start();
        if (locationTracker != null) {
            locationTracker.startUpdates(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        orientationSensor.stop();
        if (locationTracker != null) {
            locationTracker.stopUpdates(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // Only the first result is inspected. An empty or denied result finishes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initMap();
            } else {
                finish();
            }
        }
    }

    private void setupOrientationSensor() {
        OrientationProvider.Listener orientationListener =
                new OrientationProvider.Listener() {
                    @Override
                    public void onOrientationChanged(float[] orientation) {
                        // While tracking with rotation on, every sensor reading moves the camera.
                        bearing = orientation[0];
                        updateCameraIfTracking(true);
                    }

                    @Override
                    public void onAccuracyChanged(int accuracy) {}

                    @Override
                    public void onSensorMissing() {}
                };

        orientationSensor =
                new SensorOrientationProvider(
                        this,
                        OrientationProvider.Mode.FLAT,
                        (SensorManager) getSystemService(Context.SENSOR_SERVICE),
                        orientationListener);
    }

    private void setupFab() {
        locationOrRotationFab = findViewById(R.id.location_or_rotation_fab);
        locationOrRotationFab.setOnClickListener(this::onFabClick);
    }

    private void setupBottomBar() {
        bottomButton = findViewById(R.id.navigation_bottom_button);
        bottomInfo = findViewById(R.id.navigation_bottom_info);
        bottomLayout = findViewById(R.id.navigation_bottom_layout);
        bottomButton.setOnClickListener(this::onBottomButtonClick);

        setupTravelModeToggle();
    }

    /**
     * Checks the radio button that matches the view model's mode, with foot as the fallback for
     * any other mode. The listener is attached after setChecked, so this initial check does not
     * trigger a route reload.
     */
    private void setupTravelModeToggle() {
        travelModeToggle = findViewById(R.id.navigation_travel_mode_toggle);
        RadioButton checked = travelModeToggle.findViewById(R.id.navigation_by_foot);
        if (viewModel.getTravelMode() == Tour.TravelMode.BY_BIKE) {
            checked = travelModeToggle.findViewById(R.id.navigation_by_bike);
        } else if (viewModel.getTravelMode() == Tour.TravelMode.BY_CAR) {
            checked = travelModeToggle.findViewById(R.id.navigation_by_car);
        }
        checked.setChecked(true);
        travelModeToggle.setOnCheckedChangeListener(this::onTravelModeChanged);
    }

    /**
     * After arrival, or when locked, the screen closes with RESULT_OK and a slide-out animation.
     * Otherwise the panel is dismissed and the camera starts following the user.
     */
    private void onBottomButtonClick(View v) {
        if (arrived || locked) {
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(0, R.animator.activity_slide_out_to_right);
        } else {
            bottomLayout.setVisibility(View.GONE);
            setTrackingMode(true);
            updateFabIcon();
        }
    }

    /**
     * The first tap while not tracking starts following the user with rotation off, giving a
     * north-up view. Later taps only toggle compass rotation.
     */
    private void onFabClick(View v) {
        if (!trackingEnabled) {
            setTrackingMode(true);
            setRotationMode(false);
        } else {
            setRotationMode(!rotationEnabled);
        }
    }

    /**
     * Callbacks without a fix are ignored. Each fix refreshes the distance, title and camera, then
     * requests a new route for the mode stored in the view model.
     */
    private void onLocationChanged() {
        if (locationTracker.lastLocation != null) {
            locationTracker.hasLocation = true;
            updateLocationState();
            loadRoute(viewModel.getTravelMode());
        }
    }

    private void onTravelModeChanged(RadioGroup radioGroup, int id) {
        selectTravelMode(id);
    }

    /**
     * The touch listener is attached only here, once the fragment exists. setMyLocationEnabled
     * relies on initMap having checked permission first.
     */
    private void onMapReady(GoogleMap map) {
        mapFragment.setTouchListener(touchListener);
        this.map = map;
        this.map.setMyLocationEnabled(true);
        this.map.getUiSettings().setMyLocationButtonEnabled(false);
        this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.map.addMarker(viewModel.createMarkerOptions(getApp()));

        // This must run before fitRouteBounds, which reads locationTracker.lastLocation and needs
        // the tracker to exist.
        startLocationUpdates();
        fitRouteBounds(null);

        // The KML overlay is loaded only when the view model reports data for it.
        if (viewModel.getHasKmlData()) {
            viewModel.loadKml(this, this.map);
        }
    }

    /**
     * Maps a radio id to a mode; the foot button and any unknown id give BY_FOOT.
     */
    private void selectTravelMode(int id) {
        Tour.TravelMode newMode = Tour.TravelMode.BY_FOOT;
        if (id == R.id.navigation_by_bike) {
            newMode = Tour.TravelMode.BY_BIKE;
        } else if (id == R.id.navigation_by_car) {
            newMode = Tour.TravelMode.BY_CAR;
        }

        // Saved, so the route reloads of later fixes keep this mode.
        viewModel.setTravelMode(newMode);
        // Removes the old polyline before the request for the new mode is sent.
        viewModel.clearPolyline();
        this.loadRoute(newMode);
    }

    /**
     * No request is made until a fix exists. The route always runs from the latest fix to the
     * sight.
     */
    private void loadRoute(Tour.TravelMode travelMode) {
        if (locationTracker == null || locationTracker.lastLocation == null) {
            return;
        }

        final String routeUrl = new DirectionsUrlBuilder(this)
                .buildUrlFromLocation(travelMode, locationTracker.lastLocation, viewModel.getSight()).toString();
        getSightApi()
                .requestObject(
                        routeUrl,
                        new ApiClient.ObjectCallback() {
                            @Override
                            public void onSuccess(JSONObject object) {
                                Logs.log(object.toString());
                                // A response that arrives before the map is ready is logged but
                                // not drawn.
                                if (map != null) {
                                    drawRoute(object);
                                }
                            }

                            @Override
                            public void onError(String message) {}

                            // Without a network only a short toast is shown, and the route stays
                            // as it was.
                            @Override
                            public void onNoNetwork() {
                                Toast.makeText(SightNavigationActivity.this, getString(R.string.alert_no_internet),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
    }

    /**
     * The view model decides whether a route may be drawn. Width is a pixel dimension and colour
     * is the accent colour, and afterwards the camera is framed on the route.
     */
    private void drawRoute(JSONObject route) {
        if (!viewModel.shouldDrawRoute()) {
            return;
        }

        float routeWidth = getResources().getDimensionPixelSize(R.dimen.map_directions_stroke_width);
        int routeColor = ContextCompat.getColor(this, R.color.colorAccent);
        viewModel.drawRoute(map, route, routeWidth, routeColor);
        fitRouteBounds(route);
    }

    /**
     * Skipped while tracking, so it does not pull the camera away from the user. With a route,
     * bounds come from the response; with null, they are built from the last fix. The padding is
     * navigation_padding. The animation sets cameraCallback, so tracking moves wait for it to end.
     */
    private void fitRouteBounds(JSONObject route) {
        if (this.trackingEnabled) {
            return;
        }

        final CameraUpdate bounds = CameraUpdateFactory.newLatLngBounds(
                route != null ? viewModel.parseBounds(route) : viewModel.buildBounds(locationTracker.lastLocation),
                getResources().getDimensionPixelOffset(R.dimen.navigation_padding));
        createCameraCallback();
        map.animateCamera(bounds, cameraCallback);
    }

    /**
     * Runs when a camera animation finishes. With a dark theme and tracking on, it switches to
     * hybrid and restyles the route; whenever tracking is off, it returns to normal. A light theme
     * with tracking on keeps the current type.
     */
    private void updateMapType() {
        if (ThemeHelper.isDarkTheme(getApplicationContext())
                && trackingEnabled
                && map.getMapType() != GoogleMap.MAP_TYPE_HYBRID) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            updateDirectionsStyle();
        } else if (!trackingEnabled && map.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * Route styling for hybrid tiles: a wider line in the translucent accent colour.
     */
    private void updateDirectionsStyle() {
        int routeWidth = getResources().getDimensionPixelSize(R.dimen.navigation_directions_width_in_hybrid);
        int routeColor = ContextCompat.getColor(this, R.color.colorAccentAlpha);
        viewModel.stylePolyline(routeWidth, routeColor);
    }

    /**
     * Sensor calls pass true and are dropped while rotation is off, since their bearing would not
     * be used. Location and mode changes pass false and always move the camera while tracking.
     */
    private void updateCameraIfTracking(boolean rotationFromSensor) {
        if (!trackingEnabled) {
            return;
        }
        if (rotationFromSensor && !rotationEnabled) {
            return;
        }
        moveCameraToLocation();
    }

    /**
     * The camera is not moved without a map or a fix, or while an animation is still running.
     */
    private void moveCameraToLocation() {
        if (map == null) {
            return;
        }
        if (cameraCallback != null) {
            return;
        }
        if (locationTracker.lastLocation == null) {
            return;
        }

        // Starts from the current camera position, so its tilt carries over; target and zoom 18
        // replace the rest.
        final CameraPosition.Builder cameraBuilder =
                CameraPosition.builder(map.getCameraPosition())
                        .target(
                                new LatLng(
                                        locationTracker.lastLocation.getLatitude(),
                                        locationTracker.lastLocation.getLongitude()))
                        .zoom(18f);
        // With rotation off the map is held north-up at bearing 0.
        if (rotationEnabled) {
            cameraBuilder.bearing(bearing);
        } else {
            cameraBuilder.bearing(0f);
        }
        final CameraPosition cameraPosition = cameraBuilder.build();
        // Example: the first move after tracking starts animates, and onFinish sets cameraSettled.
        // Later sensor-rate updates with rotation on then jump directly. With rotation off, every
        // move animates and blocks the next one until it finishes.
        if (cameraSettled && rotationEnabled) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            createCameraCallback();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), cameraCallback);
        }
    }

    /**
     * Each call replaces the field with a new callback. A cancel only releases the block, while a
     * finish also marks the camera settled and updates the map type.
     */
    private void createCameraCallback() {
        cameraCallback =
                new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        cameraCallback = null;
                    }

                    @Override
                    public void onFinish() {
                        cameraCallback = null;
                        cameraSettled = true;
                        updateMapType();
                    }
                };
    }

    /**
     * The tracker is created once and reused when the map is reloaded.
     */
    private void startLocationUpdates() {
        if (locationTracker == null) {
            locationTracker = new LocationTracker();
        }
        final LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        locationTracker.start(locationManager, this::onLocationChanged, this, 15 * 1000, 5);
        if (LocationTracker.hasLocationPermission(this)) {
            // Seeds the tracker right away with the last known network location, falling back to
            // GPS; either value may be null.
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gpsLocation == null) {
                gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            locationTracker.onNewLocation(gpsLocation);
            // Shows a dialog when the GPS provider is switched off.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                LocationTracker.createGpsDialog(this, 300).show();
            }
        }
    }

    /**
     * Reached after the first layout and again after a permission grant. Without permission it
     * only sends the request, and the answer arrives in onRequestPermissionsResult.
     */
    private void initMap() {
        if (!LocationTracker.hasLocationPermission(this)) {
            LocationTracker.requestLocationPermission(this, LOCATION_PERMISSION_REQUEST_CODE);
            return;
        }

        mapFragment =
                (TouchSupportMapFragment)
                        getSupportFragmentManager().findFragmentById(R.id.navigation_map);
        mapFragment.getMapAsync(this::onMapReady);
    }

    private void updateLocationState() {
        if (!locked) {
            // Example: at distance 12 arrival is set; at 50 it stays set; it is cleared only once
            // the distance exceeds 100. This gap stops the panel from flickering near the
            // threshold.
            locationTracker.updateDistance(viewModel.getSight());
            if (!arrived && viewModel.getSight().distance < 15) {
                setArrivedState(true);
            } else if (arrived && viewModel.getSight().distance > 100) {
                setArrivedState(false);
            }
        }
        LocationTracker.formatDistance(this, viewModel.getSight().distance);
        // The title is rebuilt from the distance on every fix, even while locked.
        super.setTitle(buildTitle());
        updateCameraIfTracking(false);
    }

    /**
     * Fills navigation_title with the localized sight name and the formatted distance.
     */
    private String buildTitle() {
        return getString(
                R.string.navigation_title,
                viewModel.getLocalizedName(),
                LocationTracker.formatDistance(this, viewModel.getSight().distance));
    }

    /**
     * Does nothing when the state is unchanged. Leaving the arrived state only hides the panel;
     * the info text, button label and hidden toggle are not restored.
     */
    private void setArrivedState(boolean arrived) {
        if (this.arrived == arrived) {
            return;
        }
        this.arrived = arrived;
        if (arrived) {
            // getCallingActivity is non-null only when this screen was started for a result.
            // Coming from TourListActivity selects the geofencing message instead of the
            // near-target one.
            boolean geofencing =
                    getCallingActivity() != null
                            && Objects.equals(getCallingActivity().getClassName(), TourListActivity.class.getName());

            final String text =
                    getString(R.string.navigation_near_target_info, viewModel.getLocalizedName());
            final String textInterruptTour = getString(R.string.navigation_geofencing_tour_activated);
            final String infoTextToDisplay = geofencing ? textInterruptTour : text;
            travelModeToggle.setVisibility(View.GONE);
            bottomInfo.setText(infoTextToDisplay);
            bottomInfo.setVisibility(View.VISIBLE);
            bottomButton.setText(getText(R.string.navigation_near_target_info_button));
            bottomButton.setContentDescription(
                    getString(R.string.a11y_sight_navigation_arrival_continue));

            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v != null) {
                // Vibrate for 500 milliseconds
                v.vibrate(500);
            }
        }
        bottomLayout.setVisibility(arrived ? View.VISIBLE : View.GONE);
    }

    /**
     * Resetting cameraSettled makes the first camera move after a switch animate instead of
     * jumping.
     */
    private void setTrackingMode(boolean enabled) {
        if (trackingEnabled == enabled) {
            return;
        }
        cameraSettled = false;
        trackingEnabled = enabled;
        updateFabIcon();
        updateCameraIfTracking(false);
    }

    /**
     * Like setTrackingMode, it refreshes the fab and moves the camera at once if tracking is on.
     */
    private void setRotationMode(boolean enabled) {
        if (rotationEnabled == enabled) {
            return;
        }
        rotationEnabled = enabled;
        updateFabIcon();
        updateCameraIfTracking(false);
    }

    private void hideFakeArrival() {
        final View fakeArrival = findViewById(R.id.navigation_fake_arrival);
        fakeArrival.setVisibility(View.GONE);
    }

    /**
     * Shows a compass icon while rotation is on and a my-location icon otherwise. The icon is
     * tinted primary while tracking and grey when not.
     */
    private void updateFabIcon() {
        final int iconRes = rotationEnabled ? R.drawable.ic_explore_black_24dp : R.drawable.ic_my_location_black_24dp;
        locationOrRotationFab.show();
        locationOrRotationFab.setImageResource(iconRes);
        ColorStateList colorStateList = this.trackingEnabled ? AppCompatResources.getColorStateList(this, R.color.primary) : AppCompatResources.getColorStateList(this, R.color.grey);
        DrawableCompat.setTintList(DrawableCompat.wrap(locationOrRotationFab.getDrawable()), colorStateList);
    }

    private void setupTouchListener() {
        touchListener = this::handleTouch;
    }

    /**
     * Tracking is cleared for the whole gesture, so fixes and sensor readings do not move the
     * camera under the finger.
     */
    private void handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                wasTracking = trackingEnabled;
                trackingEnabled = false;
                break;
            case MotionEvent.ACTION_UP:
                if (wasTracking) {
                    // Tracking is restored first so that setTrackingMode(false) passes its
                    // equality check and then resets cameraSettled and the fab. Example: a touch
                    // down at (100,200) and up at (100,240) moves 40 on y, which is over 30, so
                    // tracking ends. An up at (110,215) stays within 30 and tracking resumes.
                    trackingEnabled = true;
                    if (Math.abs(touchStartX - event.getRawX()) > 30
                            || Math.abs(touchStartY - event.getRawY()) > 30) {
                        // only turn off auto rotation when fling, not when long press
                        rotationEnabled = false;
                        setTrackingMode(false);
                    }
                }
                break;
        }
    }
}
