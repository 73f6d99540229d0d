/*
 * Grid adapter that inflates one card layout per tour and binds it in two steps: the base bind
 * passes the tour and listener, then bindCard sets author and icon state using the adapter's
 * geofencing check for that position.
 */
package app.tour2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatec.futurehistory.taunusstein.R;

import app.dialog.TourListener;
import app.model.Tour;

import java.util.List;

public class TourGridAdapter extends TourAdapter {

    public TourGridAdapter(List<Tour> data, TourListener listener) {
        super(data, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // The base bind runs first, so bindCard's icon choices override whatever it set.
        super.onBindViewHolder(h, position);
        Tour data = getItems().get(position);
        ((TourCardViewHolder)h).bindCard(data, super.isGeofenced(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_tour_card_grid_item, parent, false);
        // onBindViewHolder later casts holders to TourCardViewHolder, so this type must match.
        return new TourCardViewHolder(view);
    }
}
