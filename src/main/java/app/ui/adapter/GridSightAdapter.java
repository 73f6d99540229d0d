/*
 * Shows sights in a grid, inflating each row from the grid item layout and binding it to a holder
 * that reports through the shared callback; loadItems replaces the list and redraws every row.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadatec.futurehistory.taunusstein.R;

import java.util.List;

import app.model.Sight;
import app.ui.holder.BaseSightHolder;
import app.ui.holder.SightHolder;

public class GridSightAdapter extends BaseSightAdapter {

    private final SightHolder.SightCallback callback;

    public GridSightAdapter(SightHolder.SightCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onBindViewHolder(BaseSightHolder holder, int position) {
        // When selection is off, the holder gets -1 instead of its position.
        int pos = isSelectable() ? position : -1;
        holder.bind(getItem(position), pos);
    }

    @Override
    public SightHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.sight_grid_item_view, parent, false);

        return new SightHolder(view, callback);
    }

    public void loadItems(List<Sight> items) {
        super.setItems(items);
        // This call is needed because setItems does not notify the view.
        this.notifyDataSetChanged();
    }
}
