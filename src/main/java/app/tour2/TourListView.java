/*
 * Vertical tour list section: inflates the list layout, lets TourView bind the recycler view and
 * title and install a TourListAdapter2, and offers updateProgress to push one tour's download
 * progress to its row.
 */
package app.tour2;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.quadatec.futurehistory.taunusstein.R;

import app.model.Tour;

import java.util.List;

public class TourListView extends TourView {
    public TourListView(Context c, CharSequence title, List<Tour> data) {
        super(c);
        inflateContent(title, data);
    }

    void inflateContent(CharSequence title, List<Tour> data) {
        // Inflate layout and initialize views.
        View view = inflate(getContext(), R.layout.view_tour_list, this);
        super.bindRecyclerView(view);
        super.bindTitle(view, title);
        super.setTours(data, LinearLayoutManager.VERTICAL);
    }

    public void updateProgress(int tourId, float progress) {
        // The adapter is null when the section was built with no tours, since setTours then
        // creates none; both that case and an unknown id yield -1.
        final int index = getTourAdapter() == null ? -1 : getTourAdapter().indexOfId(tourId);

        if (index != -1) {
            // Passing progress as a payload reaches TourListAdapter2's payload overload, which
            // updates only the progress widgets.
            getTourAdapter().notifyItemChanged(index, progress);
        }
    }
}
