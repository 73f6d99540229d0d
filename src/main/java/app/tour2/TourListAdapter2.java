/*
 * Vertical list adapter whose rows show a tour and its download state. A full bind runs the base
 * bind and then bindListItem, which hides the author and shows one of the downloaded icon, a
 * progress pie, the guide icons or the download icon. Progress updates arrive as a Float payload
 * through notifyItemChanged and go to the payload overload, which touches only the download
 * widgets instead of rebinding the whole row.
 */
package app.tour2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatec.futurehistory.common.ui.SimplePieProgress;
import com.quadatec.futurehistory.taunusstein.R;

import app.dialog.TourListener;
import app.model.Tour;

import java.util.List;

public class TourListAdapter2 extends TourAdapter {
    public TourListAdapter2(List<Tour> data, TourListener listener) {
        super(data, listener);
    }

    /**
     * These overrides only delegate to TourAdapter and change nothing.
     */
    @Override
    public void addItem(Tour t) {
        super.addItem(t);
    }

    @Override
    public void removeItem(int tourId) {
        super.removeItem(tourId);
    }

    @Override
    public void setItems(List<Tour> tours) {
        super.setItems(tours);
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_tour_list_item, parent, false);
        return new ListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        super.onBindViewHolder(h, position);
        Tour data = getItems().get(position);
        ((ListItemViewHolder)h).bindListItem(data, super.isGeofenced(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position, List<Object> payloads) {
        // An empty payload list means a full rebind, which the default RecyclerView overload
        // routes to the two-argument onBindViewHolder; a non-Float payload is ignored and the row
        // is left as it was.
        if (!payloads.isEmpty()) {
            if (payloads.get(0) instanceof Float) {
                final ListItemViewHolder holder = (ListItemViewHolder) h;
                final float progress = (float)payloads.get(0);

                // A Float below 1.0 animates the pie, e.g. 0.42 calls showProgress(0.42); 1.0 or
                // more shows the downloaded icon; only NaN fails both comparisons and reaches
                // showDownloadIcon.
                final boolean inProgress = progress < 1.0f;
                final boolean finished = progress >= 1.0f;

                if (inProgress) {
                    holder.showProgress(progress);
                } else if (finished) {
                    holder.showDownloaded();
                } else {
                    holder.showDownloadIcon();
                }
            }
        } else {
            super.onBindViewHolder(h, position, payloads);
        }
    }

    /**
     * Holder for one list row; its show methods set the download icon, downloaded icon and
     * progress pie so one of them is visible.
     */
    static class ListItemViewHolder extends TourCardViewHolder2 {
        private final TextView author;
        private final LinearLayout authorContainer;
        private final ImageView downloadIcon;
        private final ImageView downloadedIcon;
        private final SimplePieProgress progressPie;


        ListItemViewHolder(View view) {
            super(view);
            author = view.findViewById(R.id.tourAuthor);
            authorContainer = view.findViewById(R.id.tourAuthorContainer);
            downloadIcon = view.findViewById(R.id.melreVioIcon);
            downloadedIcon = view.findViewById(R.id.tourDownloadedIcon);
            progressPie = view.findViewById(R.id.melreVioProgressPieChartIcon);
            // The pie shows its cancel state and draws in white plus the hint and secondary text
            // colors from resources.
            progressPie.setShowCancelable(true);
            final Context c = progressPie.getContext();
            progressPie.setColors(Color.WHITE,
                    c.getResources().getColor(R.color.hint_text_on_light),
                    c.getResources().getColor(R.color.secondary_text_on_light));
        }

        /**
         * Travel icons from the base holder are hidden first so they never appear next to a
         * download state.
         */
        private void showDownloaded() {
            super.hideTravelIcons();
            downloadIcon.setVisibility(View.GONE);
            progressPie.setVisibility(View.GONE);
            downloadedIcon.setVisibility(View.VISIBLE);
        }

        private void hideAuthorContainer(Tour data) {
            authorContainer.setVisibility(View.GONE);
        }

        /**
         * Commercial tours always show the self-guided icon. Otherwise the order is: downloaded,
         * then progress above 0, then the guide icon, then the download icon, e.g. a tour not yet
         * downloaded at progress 0.5 gets the pie even if it is WITH_GUIDE.
         */
        private void bindDownloadState(Tour data) {
            if (data.getCommercialInfo().isEmpty()) {
                final Context c = downloadIcon.getContext();
                final float progress = data.getDownloadProgress(c);

                if (data.isDownloaded(c)) {
                    showDownloaded();
                } else if (progress > 0) {
                    showProgress(progress);
                } else if (data.getType() == Tour.TourType.WITH_GUIDE) {
                    showWithGuideIcon();
                } else {
                    showDownloadIcon();
                }
            } else {
                showSelfGuidedIcon();
            }
        }

        private void showDownloadIcon() {
            super.hideTravelIcons();
            progressPie.setVisibility(View.GONE);
            downloadedIcon.setVisibility(View.GONE);
            downloadIcon.setVisibility(View.VISIBLE);
        }

        /**
         * Animates the pie from its current value to progress over 300 ms.
         */
        private void showProgress(float progress) {
            super.hideTravelIcons();
            downloadIcon.setVisibility(View.GONE);
            downloadedIcon.setVisibility(View.GONE);
            progressPie.setVisibility(View.VISIBLE);
            progressPie.animateProgress(progress, 300L);
        }

        @Override
        public void showSelfGuidedIcon() {
            super.showSelfGuidedIcon();
            downloadIcon.setVisibility(View.GONE);
            downloadedIcon.setVisibility(View.GONE);
        }

        @Override
        public void showWithGuideIcon() {
            super.showWithGuideIcon();
            downloadIcon.setVisibility(View.GONE);
            downloadedIcon.setVisibility(View.GONE);
        }

        /**
         * Authors are always hidden in list rows; isNearby does not affect the result.
         */
        public void bindListItem(Tour data, Boolean isNearby) {
            hideAuthorContainer(data);
            bindDownloadState(data);
        }
    }
}
