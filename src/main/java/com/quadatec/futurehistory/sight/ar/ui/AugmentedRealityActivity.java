/*
 * Shows the live camera image with a semi-transparent picture of a sight laid over it, and fades
 * that picture in as the device turns toward the sight. Each orientation reading calls
 * updateHeading, which turns the angle between the device yaw and the sight's stored heading into
 * alphaValue. updateOverlay then pushes that value to the image, the circle indicator, the arrows
 * and the slider. Tapping the indicator switches to a manual mode in which the slider sets the
 * alpha, and a missing compass forces that mode. The camera and sensor run between onResume and
 * onPause, and a menu popup switches between several sights.
 */
package com.quadatec.futurehistory.sight.ar.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.quadatec.futurehistory.sight.SightTextActivity;
import com.quadatec.futurehistory.sight.audio.AudioPlayerActivity;
import com.quadatec.futurehistory.taunusstein.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import ar.SensorHelper;
import ar.SightViewModel;
import camera.CameraPreview;
import app.sight.SightComparator;
import app.sight.TourPreferences;
import app.di.DependencyFactory;
import app.model.Sight;
import onboarding.OnboardingHelper;
import onboarding.OnboardingTarget;
import app.permission.CameraPermission;
import popup.ViewPopup;
import app.config.ScreenUtil;
import com.quadatec.futurehistory.sensor.OrientationProvider;
import com.quadatec.futurehistory.sensor.SensorOrientationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extends the audio player screen, whose media is the selected sight (see getMedia), so the
 * toolbar, play button and player work on whichever sight is chosen.
 */
public class AugmentedRealityActivity extends AudioPlayerActivity {

    private ImageView sightImage;
    /**
     * Both are refreshed by computeLayout; previewSize is the size the sight image is loaded at.
     */
    private Point screenSize;
    private Point previewSize;

    private CameraPreview cameraPreview;
    private FrameLayout previewContainer;

    private Camera camera;
    private SensorOrientationProvider orientationSensor;

    /**
     * true while the overlay follows the compass; false while the slider sets the alpha by hand.
     */
    private boolean arMode = true;
    private AppCompatSeekBar alphaSeekBar;
    private CircleIndicatorView plusIndicator;
    private boolean plusOnboardingShown;
    private boolean alphaOnboardingShown;
    /**
     * Overlay opacity in percent, 0 to 100; the starting 50 holds until the first heading update
     * or slider read.
     */
    private int alphaValue = 50;

    private boolean sightsOnboardingShown;
    /**
     * Set by sortSights when more than one sight is given; it shows the selection menu item and
     * its onboarding hint.
     */
    private boolean multipleSights;
    /**
     * Which arrow to show, taken from the sign of the last heading difference.
     */
    private boolean targetOnRight;

    private View sightSelectionButton;
    private ViewPopup sightPopup;

    private FloatingActionButton sightTextFab;
    private SightViewModel viewModel;
    private TourPreferences preferences;
    private View leftArrow;
    private View rightArrow;
    /**
     * Whether the last updateOverlay saw alphaValue at 100, so the grow and shrink animations run
     * only when this changes.
     */
    private boolean indicatorFull;
    /**
     * Once set by the sensor callback, it keeps updateVisibility in slider mode and stops
     * selectSight from turning AR mode back on.
     */
    private boolean compassMissing;
    private boolean lowAccuracyShown;
    /**
     * true after the user tapped the preview to hide the toolbar and buttons; slider drags then
     * leave them hidden.
     */
    private boolean infoToggled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_augmented_reality);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The view model is built from the intent extras; tourId is -1 when the intent carries
        // none, as with createIntent.
        viewModel = new ViewModelProvider(this, DependencyFactory.createSightSelector(this,
                (Sight) getIntent().getSerializableExtra("sight"),
                (ArrayList<Sight>) getIntent().getSerializableExtra("sights"),
                getIntent().getIntExtra("tourId", -1))).get(SightViewModel.class);
        preferences = new TourPreferences(getApplicationContext());
        // Sorting runs before the options menu is created, because it sets multipleSights, which
        // the menu reads.
        sortSights();

        // Views are bound before refreshSight, which loads into sightImage and animates its alpha.
        bindViews();
        refreshSight();

        // The sensor is only created here; onResume starts it, so heading updates arrive only
        // while the screen is in front.
        initSensors();
    }

    private void initSensors() {
        OrientationProvider.Listener listener = new OrientationProvider.Listener() {
            @Override
            public void onOrientationChanged(float[] orientationDegrees) {
                updateHeading();
            }

            @Override
            public void onAccuracyChanged(int accuracy) {
                // The low-accuracy alert appears at most once per activity instance, the first
                // time accuracy drops below medium.
                if (!lowAccuracyShown && accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                    lowAccuracyShown = true;
                    showLowAccuracyAlert();
                }
            }

            @Override
            public void onSensorMissing() {
                AugmentedRealityActivity.this.onCompassMissing();
            }
        };
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        orientationSensor = new SensorOrientationProvider(this, OrientationProvider.Mode.LOOK_THROUGH,
                sensorManager, listener);
    }

    /**
     * Takes a View so it can serve as the text button's click listener; the text screen opens for
     * the sight selected at that moment.
     */
    private void openSightText(View view) {
        startActivity(SightTextActivity.createIntent(this, getMedia()));
    }

    public static Intent createIntent(Context context, List<Sight> sights, Sight target) {
        Intent intent = new Intent(context, AugmentedRealityActivity.class);
        intent.putExtra("sight", target);
        // The list is copied into an ArrayList, which is Serializable, so any List can be passed
        // in.
        intent.putExtra("sights", new ArrayList<Sight>(sights));
        return intent;
    }

    public static Intent createIntentWithTour(Context context, Sight target, int tourId) {
        // Same as createIntent with a one-sight list, plus the tour id that onCreate reads back.
        Intent intent = createIntent(context, Collections.singletonList(target), target);
        intent.putExtra("tourId", tourId);
        return intent;
    }

    @Override
    public void showPlayer() {
        // While the player is shown, the indicator and slider are hidden; stop and hideControlsNow
        // bring them back.
        super.showPlayer();

        hideIndicator();
        hideSeekBar();
    }

    @Override
    public void stop() {
        super.stop();

        // Once playback stops, the overlay and controls are recomputed for the current mode.
        updateOverlay();
        updateVisibility();
    }

    @Override
    public void hideControlsNow() {
        super.hideControlsNow();

        updateOverlay();
        updateVisibility();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without permission, the camera is started later from onRequestPermissionsResult once the
        // user grants it.
        if (CameraPermission.isCameraPermissionGranted(this)) {
            startCamera();
        } else {
            CameraPermission.requestCameraPermission(this);
        }
        
        updateOverlay();
        updateVisibility();

        // Started on each resume and stopped in onPause, matching the camera's lifetime.
        orientationSensor.start();
    }

    private void showCameraPermissionError() {
        Snackbar.make(previewContainer, R.string.augmented_reality_permission_error_camera,
                Snackbar.LENGTH_LONG).show();
    }

    private void startCamera() {
        openCamera();
        updateImageAlpha();
    }

    /**
     * Each step checks for null, so this also runs when no camera or preview exists; camera is
     * cleared so a later openCamera starts fresh.
     */
    private void releaseCamera() {
        if (cameraPreview != null) {
            cameraPreview.stopPreview();
            previewContainer.removeView(cameraPreview);
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private void openCamera() {
        // A camera still held from an earlier start (the permission result, then onResume) is
        // freed first, so the open below does not find it in use.
        releaseCamera();
        // Opens camera index 0; a null result leaves the screen without a preview and shows a
        // message instead.
        camera = CameraPreview.getCameraInstance(0);
        if (camera == null) {
            Snackbar.make(previewContainer, R.string.augmented_reality_error_no_camera_found,
                    Snackbar.LENGTH_LONG).show();
        } else {
            // The display orientation is set before the preview view is created and attached.
            CameraPreview.setCameraDisplayOrientation(this, 0, camera);
            cameraPreview = new CameraPreview(this, camera);
            previewContainer.addView(cameraPreview);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Sensor and camera are both released while paused, so neither runs while the screen is
        // hidden.
        orientationSensor.stop();
        releaseCamera();
    }

    /*
     * Click handling
     */

    private void onIndicatorClick(View view) {
        // Tapping the indicator switches between compass-driven and manual alpha.
        toggleArMode();
    }

    private void bindViews() {
        previewContainer = findViewById(R.id.ar_camera_preview);
        // Tapping the preview hides or shows the toolbar and buttons.
        previewContainer.setOnClickListener(this::onPreviewClick);

        alphaSeekBar = findViewById(R.id.ar_alpha_seekbar);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set from code in updateOverlay and updateVisibility arrives with
                // fromUser false, so it does not loop back into updateOverlay.
                if (fromUser) {
                    updateOverlay();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                    // While the slider is dragged, the toolbar and buttons are hidden and then
                    // restored on release, unless the user already hid them with a tap.
                    hideInfoIfNotToggled();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showInfoPanelIfNotToggled();
            }
        });

        plusIndicator = findViewById(R.id.ar_alpha_indicator);
        plusIndicator.setOnClickListener(this::onIndicatorClick);

        sightImage = findViewById(R.id.ar_sight_image);
        // Starting opacity until updateImageAlpha or updateOverlay sets it from alphaValue.
        sightImage.setAlpha(0.4f);

        leftArrow = findViewById(R.id.ar_arrow_left);
        rightArrow = findViewById(R.id.ar_arrow_right);

        sightTextFab = findViewById(R.id.sight_text_fab);
        sightTextFab.setOnClickListener(this::openSightText);
        // The text button is shown only when the sight has texts.
        if (getMedia().getTexts().isEmpty()) {
            sightTextFab.hide();
        } else {
            sightTextFab.show();
        }
    }

    private void onPreviewClick(View view) {
        toggleInfo();
    }

    private void toggleInfo() {
        // Each tap flips infoToggled: the first tap hides the panel and the second shows it again.
        if (infoToggled) {
            infoToggled = false;
            showInfoPanel();
        } else {
            infoToggled = true;
            hideInfo();
        }
    }

    private void showInfoPanel() {
        super.showToolbar();
        // The play button returns only when there is media to play, and the text button only when
        // the sight has texts.
        if (super.hasMedia()) {
            super.showPlayFab();
        }
        if (!getMedia().getTexts().isEmpty()) {
            sightTextFab.show();
        }
    }

    private void hideInfo() {
        super.hideToolbar();
        super.hidePlayFab();
        sightTextFab.hide();
    }

    private void showInfoPanelIfNotToggled() {
        if (!infoToggled) {
            showInfoPanel();
        }
    }

    private void hideInfoIfNotToggled() {
        if (!infoToggled) {
            hideInfo();
        }
    }

    private void refreshSight() {
        // computeLayout runs first because loadSightImage sizes its request with previewSize.
        computeLayout();
        loadSightImage();
        updateImageAlpha();

        super.setTitle(viewModel.getSight().getDisplayTitle(this, getTourCatalog()));
    }

    /**
     * Sizes the image to cover the whole screen at its own aspect ratio: the side that matches the
     * screen is kept and the other overflows. E.g. a 1080x1920 screen (ratio 0.5625) and a 4:3
     * image (1.333) take the else branch: height 1920, width 1920 x 1.333 = 2560, offset (1080 -
     * 2560) / 2 = -740.
     */
    private void computeLayout() {
        screenSize = ScreenUtil.getScreenSize(this);
        previewSize = new Point();
        Point previewOffset = new Point();
        float ratioScreen = (float) screenSize.x / screenSize.y;
        float ratioImage = (float) viewModel.getSight().getBaseImage().getWidth()
                / viewModel.getSight().getBaseImage().getHeight();
        // A screen wider than the image keeps the full width and lets the height overflow.
        if (ratioScreen > ratioImage) {
            previewSize.x = screenSize.x;
            previewSize.y = (int) (screenSize.x / ratioImage);
            previewOffset.x = 0;
            previewOffset.y = (screenSize.y - previewSize.y) / 2;
        } else {
            previewSize.y = screenSize.y;
            previewSize.x = (int) (screenSize.y * ratioImage);
            previewOffset.x = (screenSize.x - previewSize.x) / 2;
            previewOffset.y = 0;
        }
    }

    private void loadSightImage() {
        RequestListener<Drawable> imageRequestListener = new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // The alpha is reapplied once the drawable arrives; returning false lets Glide set
                // the drawable on sightImage itself.
                updateImageAlpha();
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }
        };
        // The image is decoded at previewSize, with a placeholder shown until it loads.
        Glide.with(this)
                .load(viewModel.getSight().loadBaseImage(getApplicationContext()))
                .addListener(imageRequestListener)
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .apply(new RequestOptions()
                        .override(previewSize.x, previewSize.y)
                        .placeholder(R.drawable.glide_placeholder))
                .into(sightImage);
    }

    private void updateHeading() {
        // The sight's getRadius value is used as its target heading in degrees.
        double targetHeading = viewModel.getSight().getRadius();
        // Convert headings above 180 degrees into the [-180, 180] range
        if (targetHeading > 180) {
            targetHeading -= 360;
        }
        // The difference is wrapped into [-180, 180] so the shorter way round counts: a target of
        // 170 with yaw -170 gives 340, wrapped to -20, a target 20 degrees away on the left.
        double diff = targetHeading - orientationSensor.getYaw();
        if (diff > 180) {
            diff -= 360;
        } else if (diff < -180) {
            diff += 360;
        }
        // In manual mode headings are ignored and the slider keeps control.
        if (arMode) {
            double degrees = Math.abs(diff);
            // A positive difference is taken as the target lying to the right, which picks the
            // arrow shown.
            targetOnRight = diff > 0;
            // Full opacity within 12.5 degrees, fading to 50 at 25 degrees, then to 0 at 28. E.g.
            // 18.75 degrees gives 100 - 6.25 / 12.5 x 50 = 75; 26.5 gives 50 - 1.5 / 3 x 50 = 25.
            if (degrees < 12.5) {
                alphaValue = 100;
            } else if (degrees < 25) {
                alphaValue = (int) (100 - (degrees - 12.5) / 12.5 * 50);
            } else if (degrees < 28) {
                alphaValue = (int) (50 - (degrees - 25) / 3 * 50);
            } else {
                alphaValue = 0;
            }

            updateOverlay();
        }
    }

    private void updateOverlay() {
        // In AR mode alphaValue flows out to the slider, indicator and arrows; in manual mode it
        // is read back from the slider. Either way it ends up as the image's alpha.
        if (arMode) {
            if (alphaValue > 0) {
                showIndicator();
                // Keeping the slider in step means switching to manual mode starts from the
                // current opacity.
                alphaSeekBar.setProgress(alphaValue);
            } else {
                hideIndicator();
            }

            plusIndicator.setProgress(alphaValue / 100f);
            boolean full = alphaValue >= 100;
            // The grow animation, icon and onboarding run only on the step up to 100, and the
            // shrink only on the step away, with indicatorFull holding the previous state.
            if (full && !indicatorFull) {
                plusIndicator.animate()
                        .scaleX(1.2f)
                        .scaleY(1.2f)
                        .setInterpolator(new BounceInterpolator())
                        .setDuration(getResources()
                                .getInteger(R.integer.bounce_animation));
                plusIndicator.showText = true;
                showPlusOnboarding();
            } else if (!full && indicatorFull) {
                plusIndicator.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(getResources()
                                .getInteger(R.integer.bounce_animation));
                plusIndicator.showText = false;
            }
            indicatorFull = full;
            // Arrows point toward the target until it is nearly centred; at 98 and above both are
            // hidden.
            if (alphaValue < 98) {
                leftArrow.setVisibility(targetOnRight ? View.GONE : View.VISIBLE);
                rightArrow.setVisibility(targetOnRight ? View.VISIBLE : View.GONE);
            } else {
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.GONE);
            }
        } else {
            // Manual mode: the slider is the source of the value.
            alphaValue = alphaSeekBar.getProgress();
        }
        sightImage.setAlpha(alphaValue / 100f);
    }

    private void showIndicator() {
        plusIndicator.setVisibility(View.VISIBLE);
    }

    private void showSeekBar() {
        alphaSeekBar.setVisibility(View.VISIBLE);
    }

    private void hideIndicator() {
        if (plusIndicator.getVisibility() == View.VISIBLE) {
            plusIndicator.setVisibility(View.GONE);
        }
    }

    private void hideSeekBar() {
        if (alphaSeekBar.getVisibility() == View.VISIBLE) {
            alphaSeekBar.setVisibility(View.GONE);
        }
    }

    private void updateVisibility() {
        // Arrows are hidden here and only come back through updateOverlay in AR mode.
        leftArrow.setVisibility(View.GONE);
        rightArrow.setVisibility(View.GONE);
        if (arMode && !compassMissing) {
            hideSeekBar();
            showIndicator();
        } else {
            hideIndicator();
            // Entering slider mode raises the slider to at least 30, so the image does not start
            // almost invisible.
            if (alphaSeekBar.getProgress() < 30) {
                alphaSeekBar.setProgress(30);
            }
            showSeekBar();
        }
    }

    private void updateImageAlpha() {
        screenSize = ScreenUtil.getScreenSize(this);

        int animationDuration = getResources()
                .getInteger(R.integer.ar_size_animation);
        // Fades the image to alphaValue over the resource duration instead of jumping to it.
        sightImage.animate()
                .alpha(alphaValue / 100f)
                .setDuration(animationDuration);
    }

    private void showPlusOnboarding() {
        // Each onboarding hint appears once across launches: the stored flag is set before
        // showing, so later calls return here.
        if (preferences.getFlag("arOnboardingPlus", false)) return;

        plusOnboardingShown = true;
        preferences.setFlag("arOnboardingPlus", true);
        OnboardingHelper.show(this, new OnboardingTarget(plusIndicator,
                getString(R.string.onboarding_augmented_reality_plus), Gravity.TOP), null);
    }

    private void showSightsOnboarding() {
        if (preferences.getFlag("arOnboardingMultipleSights", false)) return;

        sightsOnboardingShown = true;
        preferences.setFlag("arOnboardingMultipleSights", true);
        OnboardingHelper.show(this,
                new OnboardingTarget(sightSelectionButton,
                        getString(R.string.onboarding_augmented_reality_multiple_sights),
                        Gravity.BOTTOM), null);
    }

    private void showAlphaOnboarding() {
        if (preferences.getFlag("arOnboardingAlphaSlider", false)) return;

        alphaOnboardingShown = true;
        preferences.setFlag("arOnboardingAlphaSlider", true);
        OnboardingHelper.show(this, new OnboardingTarget(alphaSeekBar,
                getString(R.string.onboarding_augmented_reality_alpha_slider), Gravity.TOP), null);
    }

    private void onCompassMissing() {
        // Both flags change together: with arMode false the slider drives the alpha, and
        // compassMissing keeps it that way.
        compassMissing = true;
        arMode = false;

        updateOverlay();
        updateVisibility();

        Snackbar.make(sightImage, R.string.augmented_reality_no_compass, Snackbar.LENGTH_SHORT).show();
    }

    private void toggleArMode() {
        // updateVisibility runs before updateOverlay so that, on leaving AR mode, the slider's
        // raised minimum of 30 is what updateOverlay reads into alphaValue.
        arMode = !arMode;

        updateVisibility();
        updateOverlay();

        if (!arMode) {
            // The slider hint is offered only on switching into manual mode.
            showAlphaOnboarding();
        }
    }

    private void showLowAccuracyAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.augmented_reality_alert_low_accuracy))
                .setCancelable(true);
        builder.create().show();
    }

    private void sortSights() {
        SightComparator sightComparator = new SightComparator();
        sightComparator.sortOrder = SightComparator.SortOrder.AR;
        // Sorts the view model's list in place, so the selection popup lists sights in this order.
        Collections.sort(viewModel.getSights(), sightComparator);
        // More than one sight turns on the selection menu item and its onboarding hint.
        if (viewModel.getSights().size() > 1) {
            multipleSights = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.augmented_reality_menu, menu);
        Drawable sightSelectionIcon = menu.findItem(R.id.sight_selection).getIcon();
        // The icon is wrapped before tinting, and the wrapped, tinted drawable is set back on the
        // item.
        sightSelectionIcon = DrawableCompat.wrap(sightSelectionIcon);
        DrawableCompat.setTint(sightSelectionIcon,
                ContextCompat.getColor(this, R.color.primary));
        menu.findItem(R.id.sight_selection).setIcon(sightSelectionIcon);

        // The button view is looked up in a posted task that runs after onCreateOptionsMenu
        // returns; it is the anchor for the onboarding hint and the popup.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                sightSelectionButton = findViewById(R.id.sight_selection);
                if (multipleSights) {
                    showSightsOnboarding();
                }
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item is hidden when there is only one sight.
        menu.findItem(R.id.sight_selection).setVisible(multipleSights);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sight_selection) {
            showSightSelectionPopup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSightSelectionPopup() {
        int size = viewModel.getSights().size();
        LayoutInflater inflater = getLayoutInflater();
        View popupView = inflater.inflate(R.layout.ar_sight_selection_popup, null);
        RadioGroup radioGroup = popupView.findViewById(R.id.ar_sight_selection_radio_group);
        for (int i = 0; i < size; i++) {
            Sight sight = viewModel.getSights().get(i);
            View entryView = inflater.inflate(R.layout.ar_sight_selection_entry, null);
            AppCompatRadioButton radioButton = entryView.findViewById(R.id.ar_sight_selection_entry_button);
            String title = sight.getDisplayTitle(this, getTourCatalog());
            // An entry starts checked when its id matches the current sight's.
            radioButton.setChecked(sight.getSightId() == viewModel.getSight().getSightId());
            radioButton.setText(title);
            radioButton.setOnCheckedChangeListener((compoundButton, checked) -> {
                onSightSelected(sight, compoundButton, checked);
            });
            // The last entry drops its divider.
            if (i == size - 1) {
                entryView.findViewById(R.id.ar_sight_selection_entry_divider).setVisibility(View.GONE);
            }
            radioGroup.addView(entryView);
        }
        // The popup hangs below the menu button, dims the background and takes focus.
        sightPopup = new ViewPopup.Builder(this)
                .anchor(sightSelectionButton)
                .gravity(Gravity.BOTTOM)
                .arrow(false)
                .dimBackground(true)
                .contentView(popupView, R.id.popup_content_text)
                .focusable(true)
                .outsideTouchable(false)
                .textColor(ContextCompat.getColor(this, R.color.white))
                .backgroundColor(ContextCompat.getColor(this, R.color.white))
                .build();
        sightPopup.show();
    }

    private void onSightSelected(Sight sight, CompoundButton compoundButton, boolean checked) {
        // Only checking a different sight switches; checking the current one again does nothing.
        if (checked && sight.getSightId() != viewModel.getSight().getSightId()) {
            selectSight(sight);
            sightPopup.dismiss();
        }
    }

    private void selectSight(Sight sight) {
        // The old sight's enabled flag is kept to compare after the switch.
        boolean enabled = viewModel.getSight().isEnabled();
        if (!arMode && !compassMissing) {
            // A newly selected sight opens in AR mode, unless there is no compass to drive it.
            toggleArMode();
        }

        viewModel.setSight(sight);
        SensorHelper.configure(this);
        // An orientation is requested only when enabled differs between the old and new sight:
        // enabled asks for landscape, otherwise portrait.
        if (viewModel.getSight().isEnabled() != enabled) {
            if (viewModel.getSight().isEnabled()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Calls the superclass stop directly, skipping this class's override; refreshSight then
        // redoes the layout, image and title for the new sight.
        super.stop();
        refreshSight();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same key the intent extra uses.
        outState.putSerializable("sight", viewModel.getSight());
        super.onSaveInstanceState(outState);
    }

    @Override
    public Sight getMedia() {
        // The superclass's media is whichever sight is selected, so the player and text screen
        // follow the selection.
        return viewModel.getSight();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are left to the superclass call above.
        if (requestCode == 42) {
            // An empty result counts as denied: a message is shown and the screen closes.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                showCameraPermissionError();
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back hands the selected sight to the caller with RESULT_OK; super.onBackPressed is not
        // called.
        Intent data = new Intent();
        data.putExtra("sight", viewModel.getSight());
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
