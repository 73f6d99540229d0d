/*
 * Shows one sight on a Google map with a marker and a shaded view wedge, along with buttons for
 * navigation, centering on the user and resetting the bearing. onCreate reads the sight and
 * optional tour from the intent, starts a last-location lookup and the async map load, then wires
 * the buttons. Once onMapReady stores the map, it sets the camera, map type and overlays. The
 * location button is disabled after centering and enabled again when a camera move starts. Showing
 * the audio player hides the navigation and location buttons, and hiding its controls shows them
 * again.
 */
package com.quadatec.futurehistory.sight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.quadatec.futurehistory.taunusstein.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.config.LocationTracker;
import com.google.maps.android.SphericalUtil;
import app.map2.MapMarkerHelper;
import app.model.Sight;
import app.model.Tour;
import util.MapSettings;

import com.quadatec.futurehistory.sight.audio.AudioPlayerActivity;

public class SightMapActivity extends AudioPlayerActivity implements OnMapReadyCallback {

    private Sight sight;
    private GoogleMap map;
    /**
     * Holds the last non-null fix from the fused provider, and stays null without permission or
     * before the lookup succeeds.
     */
    private Location lastLocation;
    /**
     * Set in onMapReady from the sight's coordinates, and drawOverlays relies on it.
     */
    private LatLng center;

    private FloatingActionButton navigationFab;
    private FloatingActionButton locationFab;
    private FloatingActionButton compassFab;

    private Tour selectedTour;

    private void onNavigationFabClick(View v) {
        this.openNavigation();
    }

    private void onLocationFabClick(View v) {
        this.centerOnLastLocation();
    }

    public static Intent createIntent(Context mContext, Sight sight, Tour tour) {
        Intent intent = new Intent(mContext, SightMapActivity.class);
        intent.putExtra("sight", sight);
        intent.putExtra("selectedTour", tour);

        return intent;
    }

    private void animateToLocation(double lat, double lng) {
        LatLng latLng = new LatLng(lat, lng);
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 18f);
        map.animateCamera(update);
    }

    private void drawOverlays() {
        // Clearing first removes any earlier marker and polygon, so each call leaves exactly one
        // of each.
        this.map.clear();
        this.map.addMarker(new MarkerOptions()
                .position(center)
                .flat(true)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory
                        .fromBitmap(
                                MapMarkerHelper.createSelectedBitmap(getApplicationContext()))));
        // Returning true from the listener consumes marker taps, so the map does not run its
        // default tap handling on the sight marker.
        this.map.setOnMarkerClickListener(SightMapActivity::onMarkerClick);

        // Wedge from the center to two points 50 m away on either side of the sight's heading.
        this.map.addPolygon(new PolygonOptions()
                .add(center,
                        offsetLatLng(center, this.sight.getRadius() - this.sight.getZoom() / 2.0),
                        offsetLatLng(center, this.sight.getRadius() + this.sight.getZoom() / 2.0),
                        center)
                .strokeColor(Color.TRANSPARENT)
                .strokeWidth(0f)
                .fillColor(ContextCompat.getColor(this, R.color.map_view_overlay)));
    }

    /**
     * Moves the point 50 metres along the given compass heading. With radius 90 and zoom 60 the
     * wedge edges lie at headings 60 and 120, each 50 metres from the center.
     */
    private LatLng offsetLatLng(LatLng latLng, double heading) {
        return SphericalUtil.computeOffset(latLng, 50.0, heading);
    }

    private static boolean onMarkerClick(Marker marker) {
        return true;
    }

    private void rotateCamera(GoogleMap map, float rotate) {
        // The builder copies the current target, zoom and tilt, so only the bearing changes over a
        // 400 ms animation.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.builder(map.getCameraPosition()).bearing(rotate).build()), 400, null);
    }

    private void onCompassClick(View view) {
        this.resetBearing();
    }

    private void resetBearing() {
        this.rotateCamera(this.map, 0F);
    }

    private void enableLocationFab() {
        this.locationFab.setEnabled(true);
    }

    private void disableLocationFab() {
        this.locationFab.setEnabled(false);
    }

    private void setupMap() {
        // The location lookup starts before the map loads, and its result may arrive before or
        // after onMapReady.
        this.requestLocation();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.sight_detail_map);
        mapFragment.getMapAsync(this);
    }

    private void requestLocation() {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if (LocationTracker.hasLocationPermission(this)) {
            // Without location permission no lookup is made, and lastLocation stays null.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, this::setLastLocation);
        }
    }

    private void setLastLocation(Location location) {
        // A null result keeps any earlier fix instead of erasing it.
        if (location != null) {
            this.lastLocation = location;
        }
    }

    private void centerOnLastLocation() {
        // With no known fix the camera stays put, but the button is still disabled.
        if (this.lastLocation != null) {
            this.animateToLocation(this.lastLocation.getLatitude(), this.lastLocation.getLongitude());
        }

        this.disableLocationFab();
    }

    private void setupCameraListener() {
        this.map.setOnCameraMoveStartedListener(this::onCameraMoveStarted);
    }

    /**
     * The reason code is ignored, so any camera move start enables the location button.
     */
    private void onCameraMoveStarted(int reason) {
        this.enableLocationFab();
    }

    private void openNavigation() {
        // With no tour in the intent, a null id is passed on to the navigation screen.
        Integer selectedTourId = this.selectedTour != null ? this.selectedTour.getId() : null;
        this.startActivity(SightNavigationActivity.createIntent(this, this.sight, selectedTourId));
    }

    private void bindViews() {
        super.setToolbarTitle(sight.getDisplayTitle(this, getTourCatalog()));

        this.navigationFab = findViewById(R.id.navigation_fab);
        this.navigationFab.setOnClickListener((View v) -> this.onNavigationFabClick(v));

        this.locationFab = findViewById(R.id.location_fab);
        this.locationFab.setOnClickListener((View v) -> this.onLocationFabClick(v));

        this.compassFab = findViewById(R.id.compass_fab);
        this.compassFab.setOnClickListener((View v) -> this.onCompassClick(v));
    }

    @Override
    public void showPlayer() {
        // The two floating buttons are hidden while the player shows and shown again in
        // hideControlsNow.
        this.locationFab.hide();
        this.navigationFab.hide();
        super.showPlayer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sight_map);

        sight = (Sight) getIntent().getSerializableExtra("sight");
        selectedTour = (Tour) getIntent().getSerializableExtra("selectedTour");

        setupMap();
        bindViews();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        // The map is stored even when there is no sight, but then no camera, map type or overlays
        // are set.
        if (this.sight == null) {
            return;
        }

        map.getUiSettings().setMyLocationButtonEnabled(false);
        this.center = new LatLng(this.sight.latitude, this.sight.longitude);
        // The first view opens at zoom 19 on the sight, while centering on the user uses zoom 18.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(this.center, 19));

        if (MapSettings.useHybridMap(getApplicationContext())) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        // The built-in my-location layer is turned on only with permission, and its default button
        // stays off in favour of the custom location button.
        if (LocationTracker.hasLocationPermission(this)) {
            map.setMyLocationEnabled(true);
        }
        // drawOverlays runs after center is assigned, which it needs for the marker and the wedge.
        this.drawOverlays();
        this.setupCameraListener();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public Sight getMedia() {
        return sight;
    }

    @Override
    public void hideControlsNow() {
        super.hideControlsNow();

        this.locationFab.show();
        this.navigationFab.show();
    }
}
