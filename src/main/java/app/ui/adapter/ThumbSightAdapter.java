/*
 * Shows sights either as thumbs or as expanded cards, switching all rows at once through one
 * shared view type. Loading items sets two flags on each sight based on its place in the list, and
 * the adapter tracks one expanded position. Expanded rows are sized from the screen width and the
 * parent's height, using factors read from dimension resources.
 */
package app.ui.adapter;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.quadatec.futurehistory.taunusstein.R;

import java.util.List;

import app.config.DimensionUtil;
import app.config.ScreenUtil;
import app.model.Sight;
import app.ui.holder.BaseSightHolder;
import app.ui.holder.ExpandedHolder;
import app.ui.holder.ThumbHolder;

public class ThumbSightAdapter extends BaseSightAdapter {

    private final ThumbHolder.ThumbCallback thumbCallback;
    private final ExpandedHolder.ExpandedCallback expandedCallback;

    // 0 = thumb view type, 1 = expanded view type
    private int viewType = 0;
    /**
     * Starts at -1, so no row is expanded until setExpandedPosition picks one.
     */
    private int expandedPosition = -1;

    public ThumbSightAdapter(ThumbHolder.ThumbCallback callback, ExpandedHolder.ExpandedCallback expandedCallback) {
        this.thumbCallback = callback;
        this.expandedCallback = expandedCallback;
    }

    private LayoutParams adjustExpandedLayout(ViewGroup parent, View view) {
        LayoutParams layoutParams = view.getLayoutParams();

        DisplayMetrics metrics = ScreenUtil.getDisplayMetrics(view.getContext());
        int width = metrics.widthPixels;

        float widthFactor = DimensionUtil.getDimensionFactor(view.getContext(),
                R.dimen.sight_thumb_expanded_display_width_factor);
        float heightFactor = DimensionUtil.getDimensionFactor(view.getContext(),
                R.dimen.sight_thumb_expanded_display_height_factor);

        // The width scales the screen width and the height scales the parent's current height; for
        // example, 1080 pixels times a factor of 0.8 gives 864.
        layoutParams.width = (int) (width * widthFactor);
        layoutParams.height = (int) (parent.getHeight() * heightFactor);

        return layoutParams;
    }

    private void updatePositions() {
        if (getItems().isEmpty()) {
            return;
        }

        int count = getItemCount();
        // The first item gets (false, true), the last gets (true, false) and all items between get
        // (true, true); a single item gets (false, false).
        if (count == 1) {
            getItem(0).setFlags(false, false);
        } else {
            getItem(0).setFlags(false, true);
            getItem(count - 1).setFlags(true, false);

            // This loop covers indices 1 through count-2, so with three items only index 1 is set.
            for (int i = 2; i < count; i++) {
                getItem(i - 1).setFlags(true, true);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same type, so setViewType switches all rows.
        return viewType;
    }

    @Override
    public void onBindViewHolder(BaseSightHolder holder, int position) {
        // The instanceof checks skip binding when the holder's class does not match its view type.
        if (holder.getItemViewType() == 0) {
            if (holder instanceof ThumbHolder) {
                holder.bind(getItem(position), -1);
                holder.refresh();
            }
        } else if (holder.getItemViewType() == 1) {
            if (holder instanceof ExpandedHolder) {
                holder.bind(getItem(position), isSelectable() ? position : -1);

                // Only the row at expandedPosition is shown expanded; every other row is collapsed
                // when it rebinds.
                boolean selected = position == expandedPosition;
                ((ExpandedHolder)holder).setExpanded(selected);
            }
        }
    }

    @Override
    public BaseSightHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            final View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.sight_thumb_view, parent, false);
            return new ThumbHolder(view, thumbCallback);
        } else if (viewType == 1) {
            final View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.sight_thumb_expanded_view, parent, false);

            LayoutParams params = adjustExpandedLayout(parent, view);
            view.setLayoutParams(params);

            return new ExpandedHolder(view, expandedCallback);
        }

        // Any view type other than 0 or 1 ends here.
        throw new RuntimeException("The view type has to VIEW_TYPE_THUMB or VIEW_TYPE_EXPANDED.");
    }

    public void loadItems(List<Sight> items) {
        super.setItems(items);
        // The flags are set before the notify, so rebound rows see them.
        updatePositions();

        this.notifyDataSetChanged();
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
        this.notifyDataSetChanged();
    }

    public void setExpandedPosition(int position) {
        if (position == this.expandedPosition) {
            return;
        }

        // Both the old and the new row are redrawn, so only one row appears expanded.
        notifyItemChanged(this.expandedPosition);
        this.expandedPosition = position;
        notifyItemChanged(this.expandedPosition);
    }
}
