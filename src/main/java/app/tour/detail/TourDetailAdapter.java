/*
 * Feeds a RecyclerView with a header row for one tour, followed by one row per Sight step. The
 * header is created once in onCreateViewHolder and kept in headerHolder. It shows the description,
 * the tour-type label and a download panel, whose state updateHeader derives from the tour's
 * download progress and the activity's list of tour ids to download. Clicks on that panel either
 * open an abort or delete dialog, whose confirm buttons both call TourDownloader.cancelMelreVio,
 * or ask the DownloadRequestListener to start a download. The owning fragment pushes state in
 * through setDownloadEnabled, setGeofencingUnlocked and updateDownloadProgress, and the contexts
 * used here are cast to TourListActivity.
 */
package app.tour.detail;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.quadatec.futurehistory.common.ui.SimplePieProgress;
import com.quadatec.futurehistory.download.TourDownloader;
import com.quadatec.futurehistory.taunusstein.R;
import com.quadatec.futurehistory.tour.list.TourListActivity;

import app.image.ImageCacheKey;
import app.model.Sight;
import app.model.Tour;
import app.sight.NodeLinkMovementMethod;
import util.HtmlFormatter;

import java.util.List;

public class TourDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Tour shown in the header; its id is what updateDownloadProgress compares incoming broadcasts
     * against.
     */
    private final Tour tour;
    /**
     * Rows 1..n show steps 0..n-1, because position 0 is reserved for the header.
     */
    private final List<Sight> steps;
    private final DownloadRequestListener listener;

    /**
     * Assigned only in onCreateViewHolder. updateHeader and updateDownloadProgress use it without
     * a null check, so they need the header row to exist first, while the two setters check for
     * null.
     */
    private HeaderViewHolder headerHolder;

    /**
     * When false, updateHeader hides the whole panel and stops; starting false keeps the panel
     * hidden until setDownloadEnabled passes true.
     */
    private boolean downloadInfoVisible = false;
    /**
     * Changed only for GEOFENCING tours; kept so that a later rebind of the header shows the same
     * label that setGeofencingUnlocked last chose.
     */
    private boolean geofencingUnlocked = false;

    public TourDetailAdapter(Tour tour, List<Sight> steps, DownloadRequestListener listener) {
        this.tour = tour;
        this.steps = steps;
        this.listener = listener;
    }

    /**
     * Creates a TourDownloader and calls cancelMelreVio for this tour; the abort and delete
     * confirmations both end here.
     */
    private void startDownload(Context context) {
        TourDownloader downloader = new TourDownloader();
        downloader.cancelMelreVio(context, tour);
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * Positive-button handler of the abort dialog; the dialog and which arguments are not used.
     */
    private void confirmAbort(final Context context, DialogInterface dialog, int which) {
        startDownload(context);
    }

    /**
     * The negative handlers do nothing; an AlertDialog button press already dismisses the dialog.
     */
    private static void cancelAbort(DialogInterface dialog, int which) {
        // intentional empty implementation
    }

    private void confirmDelete(Context context, DialogInterface dialog, int which) {
        startDownload(context);
    }

    private static void cancelDelete(DialogInterface dialog, int which) {
        // intentional empty implementation
    }

    /**
     * Yes runs confirmAbort; No only closes the dialog.
     */
    private void showAbortDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_tour_abort_title);
        builder.setMessage(R.string.dialog_tour_abort_body);
        builder.setPositiveButton(R.string.option_yes, (dialog, which) -> confirmAbort(context, dialog, which));
        builder.setNegativeButton(R.string.option_no, (dialog, which) -> cancelAbort(dialog, which));

        builder.create().show();
    }

    /**
     * Same shape as showAbortDialog with the delete texts; Yes runs confirmDelete.
     */
    private void showDeleteDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_tour_delete_title);
        builder.setMessage(R.string.dialog_tour_delete_body);
        builder.setPositiveButton(R.string.option_yes, (dialog, which) -> confirmDelete(context, dialog, which));
        builder.setNegativeButton(R.string.option_no, (dialog, which) -> cancelDelete(dialog, which));

        builder.create().show();
    }

    @Override
    public int getItemCount() {
        // One extra item for the header: 3 steps give 4 items, with positions 1 to 3 showing steps
        // 0 to 2.
        return steps.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the header and 1 a step; onCreateViewHolder switches on these same
        // values.
        if (isHeaderPosition(position)) {
            return 0;
        }
        return 1;
    }

    public void updateDownloadProgress(TourListActivity listActivity, int tourId, float progress) {
        // Broadcasts for other tours are ignored.
        if (tourId != tour.getTourId()) {
            return;
        }
        // Below 1 the pie is shown and animated to the new value with a duration argument of 500.
        // At 1 or above, only updateHeader runs, and its non-downloading branches hide the pie.
        if (progress < 1) {
            headerHolder.progressPie.setVisibility(View.VISIBLE);
            headerHolder.progressPie.animateProgress(progress, 500);
        }
        // Re-evaluates the whole panel from the tour's stored progress, not from the progress
        // argument.
        updateHeader(listActivity);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Step rows read steps at position - 1 because position 0 is the header.
        if (holder instanceof TourDetailAdapter.StepViewHolder) {
            ((TourDetailAdapter.StepViewHolder) holder).bindStep(tour.getLanguage(), steps.get(position - 1));
        } else if (holder instanceof TourDetailAdapter.HeaderViewHolder) {
            // This local shadows the field, which keeps the holder made in onCreateViewHolder.
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.setDescription(tour.getDescription());
            // The geofencingUnlocked flag only has an effect when the tour type is GEOFENCING.
            headerHolder.bindTourType(tour.getTourType(), geofencingUnlocked);
        }
    }

    @Override
    public void onClick(View view) {
        Context context = view.getContext();
        // Same downloading test as updateHeader: not yet complete and the tour id queued in the
        // activity's settings. The context is cast to TourListActivity, so the clicked view must
        // belong to one.
        boolean abortDownload = tour.getDownloadProgress(context) < 1.0f && ((TourListActivity) context).getSettings().getTourIdsToDownload().contains(tour.getTourId());
        if (abortDownload) {
            showAbortDialog(context);
        } else {
            // If the tour is not downloading, incomplete means request a download (e.g. progress
            // 0.4 with the id not queued); complete (progress 1.0) opens the delete dialog.
            if (tour.getDownloadProgress(context) < 1.0f) {
                listener.onDownloadRequested(context);
            } else {
                showDeleteDialog(context);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The click listener is attached once here, the pie starts animating to the stored
        // progress, and updateHeader sets the initial panel state; view.getContext() must be a
        // TourListActivity for that cast.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_tour_detail_list_header, parent, false);
            Context context = view.getContext();

            headerHolder = new TourDetailAdapter.HeaderViewHolder(view);
            headerHolder.downloadInfo.setOnClickListener(this);
            headerHolder.progressPie.animateProgress(tour.getDownloadProgress(context), 500);

            updateHeader((TourListActivity) context);
            return headerHolder;
        }
        // Any other view type inflates a step row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_tour_step_entry, parent, false);
        return new TourDetailAdapter.StepViewHolder(view);
    }

    public void updateHeader(TourListActivity listActivity) {
        // When visible, the panel has three states: downloading shows only the pie; complete shows
        // the button with the offline-pin text plus the trash bin; otherwise the button shows the
        // download text and the trash bin is hidden.
        if (!downloadInfoVisible) {
            headerHolder.downloadInfo.setVisibility(View.GONE);
            return;
        }

        headerHolder.downloadInfo.setVisibility(View.VISIBLE);
        float downloadProgress = tour.getDownloadProgress(listActivity);
        // Example: progress 0.4 with the id queued counts as downloading, 0.4 without it as not
        // downloaded yet, and 1.0 as downloaded whether queued or not.
        if (downloadProgress < 1.0f && listActivity.getSettings().getTourIdsToDownload().contains(tour.getTourId())) {
            // tour is currently downloading
            headerHolder.downloadButton.setVisibility(View.GONE);
            headerHolder.trashBin.setVisibility(View.GONE);
            headerHolder.progressPie.setVisibility(View.VISIBLE);
            headerHolder.loadingText.setText(listActivity.getString(R.string.tour_download_currently_downloading, tour.getDisplayName()));
        } else {
            headerHolder.progressPie.setVisibility(View.GONE);
            headerHolder.downloadButton.setVisibility(View.VISIBLE);

            if (downloadProgress >= 1.0f) {
                // tour is downloaded
                headerHolder.loadingText.setText(listActivity.getString(R.string.tour_download_successfully_downloaded, tour.getDisplayName()));
                headerHolder.downloadButton.setText(R.string.material_icon_offline_pin);
                headerHolder.trashBin.setVisibility(View.VISIBLE);
            } else {
                // tour is not downloaded yet
                headerHolder.loadingText.setText(listActivity.getString(R.string.tour_download, tour.getDisplayName()));
                headerHolder.downloadButton.setText(R.string.material_icon_file_download);
                headerHolder.trashBin.setVisibility(View.GONE);
            }
        }
    }

    public void setDownloadEnabled(TourListActivity listActivity, boolean downloadInfoVisible) {
        // Only a real change does work. If the header does not exist yet, the updateHeader call in
        // onCreateViewHolder reads the stored flag later.
        if (this.downloadInfoVisible != downloadInfoVisible) {
            this.downloadInfoVisible = downloadInfoVisible;
            if (headerHolder != null) {
                updateHeader(listActivity);
            }
        }
    }

    public void setGeofencingUnlocked(boolean geofencingUnlocked) {
        // Calls for non-geofencing tours are ignored, so the flag stays false for them.
        if (tour.getTourType() == Tour.TourType.GEOFENCING) {
            this.geofencingUnlocked = geofencingUnlocked;
            if (headerHolder != null) {
                headerHolder.showGeofencing(geofencingUnlocked);
            }
        }
    }

    /**
     * Row for a single Sight: the title with year, plus a thumbnail whose progress view stays
     * visible until the image request finishes.
     */
    private static class StepViewHolder extends RecyclerView.ViewHolder {

        private final View progressView;
        private final ImageView imageView;
        private final TextView titleView;

        StepViewHolder(View view) {
            super(view);

            progressView = view.findViewById(R.id.progress);
            imageView = view.findViewById(R.id.tour_step_image);
            titleView = view.findViewById(R.id.tour_step_title);
        }

        private void loadImage(Sight step) {
            Context context = imageView.getContext();
            // The application context ties the request to the app rather than to an activity. The
            // ImageCacheKey signature mixes the step's rank into Glide's cache key, so cached
            // images are keyed by rank as well as by the loaded thumbnail.
            Glide.with(context.getApplicationContext())
                    .load(step.loadThumbnail(context))
                    .apply(new RequestOptions()
                            .signature(new ImageCacheKey(step.getRank()))
                    )
                    .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // Returning false lets Glide put the resource into the
                                    // ImageView as usual.
                                    progressView.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // The progress view is hidden on failure too; returning false
                                    // leaves Glide's normal failure handling of the target in
                                    // place.
                                    progressView.setVisibility(View.GONE);
                                    return false;
                                }
                            }
                    )
                    .into(imageView);
        }

        private void setStepTitle(Sight step, String language) {
            String titleWithYear = step.getTitleWithYear(titleView.getContext(), language);
            titleView.setText(titleWithYear);
        }

        /**
         * The language comes from the tour and is passed in by onBindViewHolder.
         */
        void bindStep(String language, Sight step) {
            setStepTitle(step, language);
            loadImage(step);
        }
    }

    /**
     * Header row holding the description, the tour-type labels and the download panel; the panel
     * views are package-visible so the adapter drives them directly.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView descriptionView;
        private final TextView withGuideLabel;
        private final TextView selfGuidedLabel;
        private final TextView geofencingLabel;
        private final TextView geofencingUnlockedLabel;
        final View downloadInfo;
        final TextView downloadButton;
        final ImageView trashBin;
        final SimplePieProgress progressPie;
        final TextView loadingText;

        HeaderViewHolder(View view) {
            super(view);

            Context context = view.getContext();

            descriptionView = view.findViewById(R.id.tour_detail_list_header);
            withGuideLabel = view.findViewById(R.id.tour_type_with_guide_container);
            selfGuidedLabel = view.findViewById(R.id.tour_type_self_guided_commercial_container);
            geofencingLabel = view.findViewById(R.id.tour_type_geofencing);
            geofencingUnlockedLabel = view.findViewById(R.id.tour_type_geofencing_unlocked);

            downloadInfo = view.findViewById(R.id.tour_detail_list_download_info);
            downloadButton = view.findViewById(R.id.tour_detail_download_button);
            trashBin = view.findViewById(R.id.tour_detail_trash_bin);
            progressPie = view.findViewById(R.id.progress_pie_chart);
            progressPie.setShowCancelable(true);
            progressPie.setColors(
                    Color.WHITE,
                    ContextCompat.getColor(context, R.color.white),
                    ContextCompat.getColor(context, R.color.colorAccent)
            );
            loadingText = view.findViewById(R.id.tour_detail_loading_text);
        }

        private void showSelfGuided() {
            withGuideLabel.setVisibility(View.GONE);
            geofencingLabel.setVisibility(View.GONE);
            selfGuidedLabel.setVisibility(View.VISIBLE);
        }

        private void showWithGuide() {
            selfGuidedLabel.setVisibility(View.GONE);
            geofencingLabel.setVisibility(View.GONE);
            withGuideLabel.setVisibility(View.VISIBLE);
        }

        void setDescription(String description) {
            Context context = descriptionView.getContext();
            // The description is parsed as HTML, and NodeLinkMovementMethod is installed as the
            // movement method that receives touches on the text.
            descriptionView.setText(HtmlFormatter.fromHtml(description));
            descriptionView.setMovementMethod(new NodeLinkMovementMethod(context));
        }

        void bindTourType(Tour.TourType tourType, boolean geofencingUnlocked) {
            // SELF_GUIDED_COMMERCIAL and WITH_GUIDE each show their label and hide the other one
            // and the geofencing label. GEOFENCING only switches between the two geofencing
            // labels, and any other type changes nothing.
            if (tourType == Tour.TourType.SELF_GUIDED_COMMERCIAL) {
                showSelfGuided();
            } else if (tourType == Tour.TourType.WITH_GUIDE) {
                showWithGuide();
            } else if (tourType == Tour.TourType.GEOFENCING) {
                showGeofencing(geofencingUnlocked);
            }
        }

        /**
         * Passing true shows geofencingUnlockedLabel and hides geofencingLabel; false does the
         * reverse.
         */
        public void showGeofencing(boolean geofencingUnlocked) {
            // Leaves the with-guide and self-guided labels as they are.
            if (!geofencingUnlocked) {
                geofencingLabel.setVisibility(View.VISIBLE);
                geofencingUnlockedLabel.setVisibility(View.GONE);
            } else {
                geofencingLabel.setVisibility(View.GONE);
                geofencingUnlockedLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Implemented by the fragment; called from onClick when the tour is neither complete nor
     * queued for download.
     */
    public interface DownloadRequestListener {

        void onDownloadRequested(Context context);

    }
}
