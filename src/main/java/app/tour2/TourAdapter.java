/*
 * Base RecyclerView adapter that keeps its own copy of the tour list, an optional title and a list
 * of tour ids whose geofencing state is suppressed. Every mutator changes that list and then sends
 * the matching change notification so the RecyclerView refreshes. Subclasses create the view
 * holders and extend binding, while the shared bind step casts each holder to TourCardViewHolder2
 * and passes it the tour and the listener.
 */
package app.tour2;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.TourListener;
import app.model.Tour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TourAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<Tour> items = new ArrayList<>();
    private CharSequence title = "";
    /**
     * Ids listed here make isGeofenced report false even for tours whose type is GEOFENCING.
     */
    private final ArrayList<Integer> hiddenIds = new ArrayList<>();
    private final TourListener listener;

    TourAdapter(List<Tour> data, TourListener listener) {
        items.clear();
        items.addAll(data);
        this.listener = listener;
        setHiddenIds(Collections.<Integer>emptyList());
    }

    /**
     * A tour whose id is already present is ignored, so calling this twice with the same tour adds
     * one row; new tours go to the end.
     */
    public void addItem(Tour t) {
        // Only add if it does not exist in list already.
        for (Tour existingTour: items) {
            if (existingTour.getId() == t.getId()) return;
        }

        items.add(t);
        notifyItemInserted(items.size() - 1);
    }

    public int indexOfId(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                return i;
            }
        }

        // -1 means no tour has that id; callers such as TourListView.updateProgress test for it
        // before using the index.
        return -1;
    }

    public TourListener getListener() {
        return listener;
    }

    public CharSequence getTitle() {
        return title;
    }

    public List<Tour> getItems() {
        // Returns the live internal list, so edits made through it send no change notification.
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * True only for GEOFENCING tours whose id is not in hiddenIds; the unboxed result feeds the
     * holders' nearby flag.
     */
    public Boolean isGeofenced(int position) {
        return items.get(position).getType() == Tour.TourType.GEOFENCING
                && !hiddenIds.contains(items.get(position).getId());
    }

    public void removeItem(int tourId) {
        int index = indexOfId(tourId);
        // The id must be present: for an unknown id indexOfId gives -1 and remove(-1) throws
        // IndexOutOfBoundsException.
        items.remove(index);

        notifyItemRemoved(index);

        if (getItemCount() > 0) {
            // Rebinds from the removed slot onward, passing the current item count as the range
            // length, so the rows that moved up redraw.
            notifyItemRangeChanged(index, getItemCount());
        }
    }

    public void setItems(List<Tour> tours) {
        items.clear();
        items.addAll(tours);

        notifyDataSetChanged();
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    /**
     * Replaces the whole hidden set and rebinds every row, because any row's geofencing state may
     * change.
     */
    public void setHiddenIds(List<Integer> ids) {
        hiddenIds.clear();
        hiddenIds.addAll(ids);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder created by a subclass must extend TourCardViewHolder2, or this cast throws.
        Tour data = items.get(position);
        ((TourCardViewHolder2)holder).bind(data, listener);
    }
}
