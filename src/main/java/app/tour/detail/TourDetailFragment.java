/*
 * Shows one tour's details: an attributes bar, a list built by TourDetailAdapter, and start,
 * continue, end, purchase and navigate buttons. onCreate builds a TourDetailsViewModel for the
 * tourId argument. onViewCreated sets up the views and then observes the view model's tour status;
 * each emission updates the title, the buttons and the adapter's download and geofencing flags,
 * and may auto-start the tour. Download broadcasts reach the adapter through a DownloadReceiver
 * that is registered only between onResume and onPause. Opening, starting, continuing and ending
 * tours are delegated to the activity as TourDetailHost, and the activity is also cast to
 * TourListActivity throughout.
 */
package app.tour.detail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadatec.futurehistory.download.TourDownloader;
import com.quadatec.futurehistory.sight.SightNavigationActivity;
import com.quadatec.futurehistory.taunusstein.R;
import com.quadatec.futurehistory.tour.list.TourListActivity;
import com.google.android.material.button.MaterialButton;

import java.text.DecimalFormat;

import app.config.AppTracker;
import app.config.BuildFlavor;
import app.di.DependencyFactory;
import app.logging.Logs;
import app.media.DownloadReceiver;
import app.model.Tour;
import app.sight.TourPreferences;

public class TourDetailFragment extends Fragment implements DownloadReceiver.DownloadListener, TourDetailAdapter.DownloadRequestListener {

    /**
     * Gets this fragment as its DownloadListener, so onDownloadProgress and onDownloadComplete run
     * from it while it is registered.
     */
    private final DownloadReceiver receiver = new DownloadReceiver(this);

    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult before
     * the fragment is created; results go to onNavigationResult.
     */
    private final ActivityResultLauncher<Intent> navigationLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onNavigationResult);
    private final TourPreferences tourPreferences;
    private TourDetailsViewModel viewModel;
    private TourDetailHost host;
    private RecyclerView recyclerView;
    private MaterialButton startButton;
    private MaterialButton continueButton;
    private MaterialButton endButton;
    private MaterialButton purchaseButton;
    private MaterialButton navigateButton;
    private TourDetailAdapter adapter;
    /**
     * Read from the isTourSelected argument in onCreate; when true, the buttons offer continue and
     * end instead of start or purchase.
     */
    private boolean isTourSelected;

    public TourDetailFragment(TourPreferences tourPreferences) {
        this.tourPreferences = tourPreferences;
    }

    /**
     * Positive button of the download-success dialog: opens the tour.
     */
    private void onLaunchConfirmed(DialogInterface dialog, int which) {
        openTourScreen();
    }

    private void onTourStateChanged(TourStatus status) {
        // A null status is ignored.
        if (status == null) {
            return;
        }
        // Only tours that are not startable get the title with their price; startable ones keep
        // the name set in onCreateView.
        if (!status.getTourPurchaseStatus().isStartable()) {
            updateTitle(status.getTourPurchaseStatus());
        }
        updateButtons(status);
        // Runs on every status emission, so the auto-start check is repeated each time.
        maybeStartTour(status.getTourPurchaseStatus());

        // The download panel needs both conditions, while the geofencing label only needs the lock
        // lifted. Example: unlocked but not purchased gives a hidden panel and the unlocked label;
        // locked gives false for both.
        boolean geofencingUnlocked = !status.isLockedViaGeofence() && status.getTourPurchaseStatus().isStartable();
        adapter.setDownloadEnabled((TourListActivity) requireActivity(), geofencingUnlocked);
        adapter.setGeofencingUnlocked(!status.isLockedViaGeofence());
    }

    private void launchNavigation() {
        // Targets the first available option, so that list must not be empty; the third
        // createIntent argument is null.
        Intent intent = SightNavigationActivity.createIntent(requireContext(), viewModel.getAvailableOptions().get(0), null);
        navigationLauncher.launch(intent);
    }


    private void openTourScreen() {
        host.openTour(viewModel.getTourInfo());
    }

    private void showTravelModeIcon(LinearLayout layout) {
        // Shows at most one icon for the four known travel modes and never hides any. Other modes,
        // or a flavor that hides travel modes, leave the icons as inflated.
        if (!BuildFlavor.isTravelModeHidden()) {
            if (viewModel.getTourInfo().getTravelMode() == Tour.TravelMode.BY_FOOT) {
                layout.findViewById(R.id.tourTravelModeByFootIcon).setVisibility(View.VISIBLE);
            } else if (viewModel.getTourInfo().getTravelMode() == Tour.TravelMode.BY_BIKE) {
                layout.findViewById(R.id.tourTravelModeByBikeIcon).setVisibility(View.VISIBLE);
            } else if (viewModel.getTourInfo().getTravelMode() == Tour.TravelMode.BY_CAR) {
                layout.findViewById(R.id.tourTravelModeByCarIcon).setVisibility(View.VISIBLE);
            } else if (viewModel.getTourInfo().getTravelMode() == Tour.TravelMode.BY_WHEELCHAIR) {
                layout.findViewById(R.id.tourTravelModeByWheelchairIcon).setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateTitle(TourPurchaseStatus status) {
        // The title resource is formatted with the tour name and the purchase price.
        String parametrizedTitle = requireActivity().getString(R.string.tour_detail_title, viewModel.getTourInfo().getName(), status.getPrice());
        requireActivity().setTitle(parametrizedTitle);
    }

    private void bindAttributes(View view) {
        // All attribute views are looked up inside tourAttributesBar.
        LinearLayout layout = view.findViewById(R.id.tourAttributesBar);
        bindDuration(layout);
        bindDistanceToStart(layout);
        bindDistance(layout);
        showTravelModeIcon(layout);
        bindAuthor(layout);
    }

    private void bindAuthor(LinearLayout layout) {
        // The author container is always hidden.
        LinearLayout container = layout.findViewById(R.id.tourAuthorContainer);
        container.setVisibility(View.GONE);
    }

    private void updateButtons(TourStatus status) {
        // isTourSelected takes precedence over the status: continue is shown, and end too unless
        // the flavor hides it, while purchase and start are hidden; navigate is not touched in
        // this branch.
        if (isTourSelected) {
            // show only if tour is started
            purchaseButton.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.VISIBLE);
            if (BuildFlavor.isEndTourHidden()) {
                endButton.setVisibility(View.GONE);
            } else {
                endButton.setVisibility(View.VISIBLE);
            }
        } else {
            // A geofence lock offers navigation only; the end button is not touched in this
            // branch.
            if (status.isLockedViaGeofence()) {
                // locked via geofencing: offer navigation to the tour
                continueButton.setVisibility(View.GONE);
                startButton.setVisibility(View.GONE);
                purchaseButton.setVisibility(View.GONE);
                navigateButton.setVisibility(View.VISIBLE);
            } else {
                // clean initial state
                endButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.GONE);
                navigateButton.setVisibility(View.GONE);

                // Example: a purchased, unlocked, unselected tour shows only start; an unpurchased
                // one shows only purchase, with its price in the text.
                if (status.getTourPurchaseStatus().isStartable()) {
                    // show only if tour has been purchased and has not been started yet
                    purchaseButton.setVisibility(View.GONE);
                    startButton.setVisibility(View.VISIBLE);
                } else {
                    // show only if tour has not been purchased
                    purchaseButton.setVisibility(View.VISIBLE);
                    startButton.setVisibility(View.GONE);
                    purchaseButton.setText(getString(R.string.tour_detail_purchase_tour, status.getTourPurchaseStatus().getPrice()));
                }
            }
        }
    }

    private void bindDistance(LinearLayout layout) {
        TextView distanceText = layout.findViewById(R.id.tourDistance);
        distanceText.setText(getString(R.string.tour_detail_tour_distance, viewModel.getTourInfo().getDistance(requireContext())));
    }

    private void bindDistanceToStart(LinearLayout layout) {
        TextView distanceFromLocationToTourStart = layout.findViewById(R.id.tourDistanceFromLocationToTourStart);
        distanceFromLocationToTourStart.setText(getString(R.string.tour_detail_distance_to_tour_start, viewModel.getTourInfo().getDistanceToStart(requireContext())));
    }

    private void bindDuration(LinearLayout layout) {
        TextView durationText = layout.findViewById(R.id.tourDurationTime);
        LinearLayout durationTextContainer = layout.findViewById(R.id.tourDurationTimeContainer);
        // Duration is divided by 60 and shown in hours with at most two decimals and no trailing
        // zeros: 90 gives 1.5, 120 gives 2, and 100 gives 1.67. DecimalFormat uses the default
        // locale, so the decimal separator follows it. A duration of zero or less hides the whole
        // container.
        if (viewModel.getTourInfo().getDuration() > 0) {
            DecimalFormat formatter = new DecimalFormat("##.##");
            durationText.setText(getString(R.string.tour_detail_tour_duration, getResources().getString(R.string.tour_duration_time_in_hours, formatter.format(viewModel.getTourInfo().getDuration() / 60.0F))));
        } else {
            durationTextContainer.setVisibility(View.GONE);
        }
    }

    private void maybeStartTour(TourPurchaseStatus status) {
        // No auto-start once the introduction tutorial has been shown.
        if (viewModel.getHasShownIntroductionTutorial().isShown()) return;
        // Auto-start needs a startable status and an openable tour, and relies on host having been
        // set in onAttach.
        if (status.isStartable() && viewModel.getTourInfo().isOpenable()) {
            host.startTour();
        }
    }

    /**
     * Builds the arguments that onCreate reads; there, a missing tourId defaults to -1 and a
     * missing isTourSelected to false.
     */
    public static Bundle newArguments(int tourId, boolean isTourActivatedAlready) {
        Bundle args = new Bundle();
        args.putInt("tourId", tourId);
        args.putBoolean("isTourSelected", isTourActivatedAlready);
        return args;
    }

    private void refreshTour() {
        // Reached only after navigation returns RESULT_OK.
        viewModel.unlockTour();
    }

    private void setupViews(View view) {
        // Order matters: the adapter needs the RecyclerView, and both the adapter and the buttons
        // must exist before onViewCreated starts observing the status.
        setupRecycler(view);
        setupAdapter();
        bindButtons(view);
        bindAttributes(view);
    }

    private void bindButtons(View view) {
        startButton = view.findViewById(R.id.startTourButton);
        startButton.setOnClickListener(button -> onStartClicked(button));

        continueButton = view.findViewById(R.id.continueTourButton);
        continueButton.setOnClickListener(button -> onContinueClicked(button));

        endButton = view.findViewById(R.id.endTourButton);
        endButton.setOnClickListener(button -> onEndClicked(button));

        purchaseButton = view.findViewById(R.id.purchaseButton);
        purchaseButton.setOnClickListener(button -> onPurchaseClicked(button));

        navigateButton = view.findViewById(R.id.navigateToTourButton);
        navigateButton.setOnClickListener(button -> onNavigateClicked(button));

    }

    private void setupAdapter() {
        // The step rows are the view model's available options, the same list launchNavigation
        // takes its first entry from.
        adapter = new TourDetailAdapter(
                viewModel.getTourInfo(),
                viewModel.getAvailableOptions(),
                this
        );
        recyclerView.setAdapter(adapter);
    }

    private void setupRecycler(View view) {
        recyclerView = view.findViewById(R.id.tour_detail_recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));

        // the author image is always hidden
        ImageView authorImageView = view.findViewById(R.id.tour_author_image_view);
        authorImageView.setVisibility(View.GONE);
        authorImageView.setImageDrawable(null);
    }

    private void onStartClicked(View view) {
        openTourScreen();
    }

    private void onContinueClicked(View view) {
        host.continueTour();
    }

    private void onEndClicked(View view) {
        host.endTour();
    }

    private void onPurchaseClicked(View view) {
        viewModel.purchaseTour(requireActivity());
    }

    private void onNavigateClicked(View view) {
        launchNavigation();
    }

    private void onNavigationResult(ActivityResult result) {
        // Only RESULT_OK unlocks the tour; any other result changes nothing.
        if (result.getResultCode() == Activity.RESULT_OK) {
            refreshTour();
        }
    }

    @Override
    public void onDownloadProgress(int tid, float progress) {
        // Runs only while the receiver is registered; the adapter drops progress for other tour
        // ids.
        adapter.updateDownloadProgress((TourListActivity) getActivity(), tid, progress);
    }

    @Override
    public void onDownloadRequested(Context context) {
        TourDownloader downloader = new TourDownloader();
        // Starts a TourDownloader update of the view model's tour, using the clicked view's
        // context.
        downloader.startTourUpdate(context, viewModel.getTourInfo(), true);
    }

    @Override
    public void onDownloadComplete(int tid, boolean success) {
        // Passing 1.0 skips the pie animation, and the adapter then redraws the panel from the
        // tour's stored progress. The success dialog below always names this fragment's tour.
        adapter.updateDownloadProgress((TourListActivity) getActivity(), tid, 1.0f);
        Tour tour = viewModel.getTourInfo();
        if (success) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(getResources().getString(R.string.tour_download_dialog_successful_title, tour.getName()));
            builder.setPositiveButton(R.string.tour_download_successful_launch_tour_button_text, (dialog, which) -> onLaunchConfirmed(dialog, which));
            builder.setMessage(R.string.tour_download_successful_message);
            // Cancel has no listener, so it only closes the dialog.
            builder.setNegativeButton(R.string.option_cancel, null);
            builder.create().show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The activity must implement TourDetailHost for start, continue, end and launch to work;
        // otherwise host stays null.
        if (context instanceof TourDetailHost) {
            host = (TourDetailHost) context;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to -1 when the argument is missing; newArguments sets both keys.
        int tourId = getArguments().getInt("tourId", -1);

        isTourSelected = getArguments().getBoolean("isTourSelected", false);
        // The factory gets the TourListActivity's app object and the tour id.
        TourDetailsViewModelFactory factory = DependencyFactory.createTourDetailsViewModelFactory(
                ((TourListActivity) getActivity()).getApp(), tourId);
        // Scoped to this fragment, so the provider returns the same view model for as long as the
        // fragment lives, including across configuration changes.
        viewModel = new ViewModelProvider(this, factory).get(TourDetailsViewModel.class);
        viewModel.release();

        Logs.log("[TourDetailFragment] tourId: %s", viewModel.getTourInfo().getTourId());
        AppTracker.trackTourDetailShown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tour_detail, container, false);
        ((TourListActivity) requireActivity()).initializeToolbar(view);
        // Provisional title; onTourStateChanged replaces it with the priced title for tours that
        // are not startable.
        requireActivity().setTitle(viewModel.getTourInfo().getName());
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts are handled only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only intents with this action reach the receiver.
        IntentFilter filter = new IntentFilter("com.quadatec.futurehistory.service.download");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, filter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
        // Observing with the view lifecycle removes the observer when the view is destroyed.
        // LiveData delivers its current value once that owner is started, after setupViews has
        // created the adapter and the buttons.
        viewModel.getTourStatusLiveData().observe(
                getViewLifecycleOwner(),
                this::onTourStateChanged
        );
    }

    /**
     * Implemented by the hosting activity and picked up in onAttach; openTour receives the view
     * model's tour.
     */
    public interface TourDetailHost {

        void openTour(Tour tourInfo);

        void endTour();

        void continueTour();

        void startTour();
    }
}
