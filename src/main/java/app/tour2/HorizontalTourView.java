/*
 * Builds a tour section that scrolls sideways: the constructor inflates the horizontal-cards
 * layout into this view, then lets TourView find the recycler view, set the title and install an
 * adapter with a horizontal layout manager.
 */
package app.tour2;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.quadatec.futurehistory.taunusstein.R;

import app.model.Tour;

import java.util.List;

public class HorizontalTourView extends TourView {
    public HorizontalTourView(Context context, CharSequence title, List<Tour> data) {
        super(context);
        inflateContent(title, data);
    }

    void inflateContent(CharSequence title, List<Tour> data) {
        View view = inflate(getContext(), R.layout.view_tour_list_horizontal_cards, this);
        super.bindRecyclerView(view);
        super.bindTitle(view, title);
        super.setTours(data, LinearLayoutManager.HORIZONTAL);
    }
}
