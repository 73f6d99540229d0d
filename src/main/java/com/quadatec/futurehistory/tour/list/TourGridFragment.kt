/*
 * Shows a grid of tours whose ids and category title arrive in the arguments bundle built by
 * newArguments, resolving the ids through a TourViewModel made from the injected factory. onCreate
 * must create the view model before onViewCreated asks getTours for the adapter's data. The grid
 * adapter gets this fragment as its TourListener, and onTourChosen passes the choice on to the
 * attaching context if that context implements TourListener. onCreateView also sets up the host's
 * toolbar and shows the category title as the activity title.
 */
package com.quadatec.futurehistory.tour.list

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quadatec.futurehistory.taunusstein.R
import app.dialog.TourListener
import app.tour2.TourGridAdapter
import app.model.Tour
import app.tour.TourViewModel
import app.tour.TourViewModelFactory

/**
 * The constructor takes the view model factory, so the fragment can only be recreated through a
 * fragment factory that supplies it, such as the one TourListActivity installs.
 */
class TourGridFragment(private val viewModelFactory: TourViewModelFactory) : Fragment(), TourListener {

    private lateinit var viewModel: TourViewModel
    /**
     * Stays null if the host does not implement TourListener, and is cleared on detach; while it
     * is null, chosen tours are dropped.
     */
    private var listener : TourListener? = null

    private fun getCategoryTitle(): CharSequence? {
        return arguments?.getCharSequence(KEY_TOUR_CATEGORY_TITLE)
    }

    private fun getTours(): List<Tour> {
        // A missing arguments bundle or missing id list yields an empty list, so the grid shows no
        // tours instead of failing.
        val tourIds = arguments?.getIntegerArrayList(KEY_TOUR_IDS)?.toList() ?: emptyList()
        return viewModel.getToursByIds(tourIds)
    }

    override fun onTourChosen(tour: Tour) {
        listener?.onTourChosen(tour)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is TourListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this, viewModelFactory).get(TourViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_tour_grid, container, false)
        (getActivity() as TourListActivity).initializeToolbar(root)
        requireActivity().title = getCategoryTitle()
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The span count comes from resources, so it can differ by configuration, such as screen
        // width or orientation.
        val gridSpanCount = resources.getInteger(R.integer.tour_grid_span_count)
        val recyclerView = view.findViewById<RecyclerView>(R.id.toursGridRecyclerView)
        recyclerView.layoutManager = GridLayoutManager(activity, gridSpanCount)
        recyclerView.adapter = TourGridAdapter(getTours(), this)
    }

    companion object {
        private const val KEY_TOUR_IDS = "tourIds"
        private const val KEY_TOUR_CATEGORY_TITLE = "tourCategoryTitle"

        /**
         * Takes a java.util.ArrayList because Bundle.putIntegerArrayList only accepts that type.
         */
        fun newArguments(tourIds: java.util.ArrayList<Int>, tourCategoryTitle: CharSequence) : Bundle {
            val args = Bundle()
            args.putIntegerArrayList(KEY_TOUR_IDS, tourIds)
            args.putCharSequence(KEY_TOUR_CATEGORY_TITLE, tourCategoryTitle)
            return args
        }
    }
}
