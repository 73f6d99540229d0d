/*
 * Keeps a private copy of the sight list for RecyclerView adapters, finds items by position or
 * sight id, and holds a selectable flag that subclasses read while binding.
 */
package app.ui.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model.Sight;
import app.ui.holder.BaseSightHolder;

public abstract class BaseSightAdapter extends RecyclerView.Adapter<BaseSightHolder> {

    private List<Sight> items = new ArrayList<>();
    private boolean selectable;

    BaseSightAdapter() {
    }

    public Sight getItem(int position) {
        try {
            return items.get(position);
        } catch (IndexOutOfBoundsException e) {
            // An out-of-range position returns null instead of throwing.
            return null;
        }
    }

    public int findPosition(int sightId) {
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).getSightId() == sightId) {
                return i;
            }
        }
        // Returns -1 when no item has that sight id; if ids repeat, the first match wins.
        return -1;
    }

    public List<Sight> getItems() {
        return items;
    }

    public void setSelectable(boolean selectable) {
        if (selectable != this.selectable) {
            this.selectable = selectable;
            // Rebinds every row, but only when the flag actually changes.
            notifyDataSetChanged();
        }
    }

    public void setItems(List<Sight> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public boolean isSelectable() {
        return selectable;
    }
}
