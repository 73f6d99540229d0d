/*
 * Base layout for a titled tour section backed by a RecyclerView. Subclasses inflate their layout,
 * then call bindRecyclerView, bindTitle and setTours in that order, because setTours uses the
 * found recycler view and the stored title. The view is the adapters' listener and forwards tour
 * choices and selection changes to the listener given to setOnTourClickListener, which must be set
 * before any event arrives.
 */
package app.tour2;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadatec.futurehistory.taunusstein.R;

import app.dialog.TourListener;
import app.model.Tour;

import java.util.List;

public abstract class TourView extends LinearLayout
        implements TourListener, TourListener.SelectionListener {

    private RecyclerView recyclerView;
    private TourAdapter adapter;
    private CharSequence title;
    private TextView titleView;

    private TourListener clickListener;

    public TourView(Context c) {
        super(c);
    }

    @Override
    public void onTourChosen(Tour tour) {
        // Throws NullPointerException if no listener was set.
        clickListener.onTourChosen(tour);
    }

    public void bindRecyclerView(View v) {
        recyclerView = v.findViewById(R.id.tourListRecyclerView);
    }

    public void bindTitle(View view, CharSequence title) {
        titleView = view.findViewById(R.id.tourCategoryTitle);
        if (title != null) {
            this.title = title;
            // The colon is added only to the displayed text: title "Nearby" is stored as is and
            // shown as "Nearby:".
            title += ":";
            titleView.setText(title);
        } else {
            // With a null title the header is hidden and the stored title stays null, which
            // setTours then passes to horizontal adapters.
            titleView.setVisibility(GONE);
        }
    }

    public void setTours(List<Tour> data, int orientation) {
        // Don't set adapter and divider if there are no tours.
        if (data.isEmpty()) return;

        // Create adapter and add item separator.
        if (orientation == LinearLayoutManager.VERTICAL) {
            adapter = new TourListAdapter2(data, this);
            recyclerView.addItemDecoration(
                    new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        } else {
            // Any orientation other than VERTICAL gets a TourListAdapter with the stored title and
            // placeholders enabled.
            adapter = new TourListAdapter(data, this);
            adapter.setTitle(title);
            ((TourListAdapter) adapter).enablePlaceholders();
        }

        // Set adapter and layout manager.
        recyclerView.setAdapter(adapter);
        LinearLayoutManager mgr = new LinearLayoutManager(getContext());
        mgr.setOrientation(orientation);
        recyclerView.setLayoutManager(mgr);
    }

    public TourAdapter getTourAdapter() {
        return adapter;
    }

    @Override
    public void onSelectionChanged(List<Integer> ids, CharSequence title) {
        ((TourListener.SelectionListener)clickListener).onSelectionChanged(ids, title);
    }

    public void setOnTourClickListener(TourListener listener) {
        clickListener = listener;
    }
}
