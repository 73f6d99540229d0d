/*
 * Shows tours as a vertical stack of sections in this fragment, rebuilt from a TourViewModel each
 * time its tour list loads successfully. The view model is created and told to load in onCreate,
 * and the layout container is bound in onCreateView before observation starts in onViewCreated.
 * Build flavor flags decide which sections are added: a close-by section, then either a partner
 * section plus a "more tours" list or one section per category. Tour clicks go to the host
 * activity when it implements TourSelectionListener. Download broadcasts, received only while
 * resumed, update progress in the "more tours" list, and a successful download offers a dialog to
 * open the tour.
 */
package com.quadatec.futurehistory.tour.list

import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.quadatec.futurehistory.taunusstein.R
import app.config.BuildFlavor
import app.dialog.TourListener
import app.media.DownloadReceiver
import app.model.Tour
import app.network.Resource
import util.HtmlFormatter
import app.tour.TourViewModel
import app.tour.TourViewModelFactory
import app.tour2.HorizontalTourView
import app.tour2.TourListView
import app.tour2.TourView

class TourListFragment(private val mViewModelFactory: TourViewModelFactory)
    : Fragment(), TourListener, TourListener.SelectionListener, DownloadReceiver.DownloadListener {

    /**
     * A host activity implementing this gets the forwarded onTourChosen calls and the openTour
     * call from the download-success dialog.
     */
    interface TourSelectionListener: TourListener {
        fun openTour(tour: Tour)
    }

    private lateinit var viewModel: TourViewModel
    private lateinit var tourListContainer: LinearLayout
    /**
     * Set in onAttach only when the host implements the interface and cleared in onDetach; every
     * use is a safe call, so the callbacks do nothing without such a host.
     */
    private var tourSelectionListener: TourSelectionListener? = null
    /**
     * Holds the most recently added "more tours" list, the only view that onDownloadProgress
     * updates.
     */
    private var moreToursView: TourListView? = null

    /**
     * One receiver for the fragment's lifetime, registered in onResume and unregistered in
     * onPause, so download callbacks arrive only while the fragment is resumed.
     */
    private val downloadReceiver = DownloadReceiver(this)

    /**
     * Evaluated once when the fragment is constructed; the button shows only when both flags are
     * false.
     */
    private val showDiscoverButton = !BuildFlavor.isDiscoverDisabled() && !BuildFlavor.isDiscoverHidden()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is TourSelectionListener) {
            tourSelectionListener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment. Loading starts here rather than in onCreateView, so recreating
        // the view does not start another load.
        viewModel = ViewModelProvider(this, mViewModelFactory).get(TourViewModel::class.java)
        viewModel.loadTours()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tour_list, container, false)
        bindContainer(view)
        (requireActivity() as TourListActivity).initializeToolbar(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner ties updates to the view, and tourListContainer is
        // already bound by onCreateView at this point.
        observeTours()
    }

    override fun onDetach() {
        super.onDetach()
        tourSelectionListener = null
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(downloadReceiver)
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter(DownloadReceiver.ACTION)
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(downloadReceiver, intentFilter)
    }

    private fun bindContainer(rootView: View) {
        tourListContainer = rootView.findViewById(R.id.tourlist_container)
    }

    private fun observeTours() {
        // Only Success states rebuild the screen; other states leave the sections already shown.
        viewModel.toursLiveData.observe(viewLifecycleOwner) { toursListResource ->
            if (toursListResource is Resource.Success) {
                updateTitle()
                reloadSections()
            }
        }
    }

    private fun updateTitle() {
        if (BuildFlavor.isGeofencingEnabled()) {
            val tourCount = viewModel.geofencingTours.size
            // The plural form follows the count, e.g. 1 picks the singular quantity string and 3
            // the plural, both formatted with the number.
            val title = "${getString(R.string.tour_list_title_prefix)} | ${resources.getQuantityString(R.plurals.plural_tour, tourCount, tourCount)}"
            requireActivity().title = HtmlFormatter.fromHtml(title)
        } else {
            val title = "${getString(R.string.tour_list_tours)} - ${getString(R.string.app_name)}"
            requireActivity().title = title
        }
    }

    private fun reloadSections() {
        // Clearing first keeps repeated successful loads from stacking duplicate sections.
        tourListContainer.removeAllViews()

        if (BuildFlavor.isGeofencingEnabled()) {
            addTourSection(viewModel.geofencingTours, getString(R.string.tour_list_tours_close_by))
        }

        // The close-by section above is added first in either case, so it sits on top.
        if (BuildFlavor.hasPartnerTours()) {
            addPartnerSection()
        } else {
            addCategorySections()
        }
    }

    private fun addCategorySections() {
        val tourCategories = viewModel.getTourCategories()
        for (tourCategory in tourCategories) {
            val tours = tourCategory.tours
            val title = getString(tourCategory.nameResId)
            addTourSection(tours, title)
        }

        if (showDiscoverButton) {
            // Inflated without a parent and added after all category sections, so it appears last.
            val discoverTourButtonViewContainer: View = View.inflate(context, R.layout.view_tour_list_discover_image_button, null)
            val btnTourListDiscoverImageButton: View = discoverTourButtonViewContainer.findViewById(R.id.tourListDiscoverImageButton)
            btnTourListDiscoverImageButton.setOnClickListener {
                // Finishes the hosting activity instead of navigating to a new screen.
                requireActivity().finish()
            }
            tourListContainer.addView(discoverTourButtonViewContainer)
        }

        // Pushes the unlocked id list into each HorizontalTourView adapter as its hidden ids;
        // other children, such as the discover button, fail the safe cast and are skipped.
        viewModel.unlockedTourIds.observe(viewLifecycleOwner) {
            // Update unlock state in every HorizontalTourView
            val toursContainer = tourListContainer
            for (tourView in toursContainer.children) {
                (tourView as? HorizontalTourView)?.run {
                    tourAdapter?.setHiddenIds(it)
                }
            }
        }
    }

    private fun addPartnerSection() {
        addTourSection(viewModel.allTours, getString(R.string.tour_list_tours_of_partners))

        // Show more tours
        addMoreToursSection(viewModel.nearbyTours)
    }

    private fun addTourSection(tours: List<Tour>, title: String) {
        // An empty list adds no section, so no title is shown without tours.
        if (tours.isEmpty()) {
            return
        }

        val tourView: TourView = HorizontalTourView(context, title, tours)
        tourView.setOnTourClickListener(this)
        tourListContainer.addView(tourView)
    }

    private fun addMoreToursSection(tours: List<Tour>) {
        val title = getString(R.string.tour_list_tours_more)
        val moreView = TourListView(context, title, tours)
        moreToursView = moreView
        // Unlike addTourSection, this list is added even when the tour list is empty.
        moreToursView?.setOnTourClickListener(this)
        tourListContainer.addView(moreView)
    }

    override fun onTourChosen(tour: Tour) {
        tourSelectionListener?.onTourChosen(tour)
    }

    /**
     * Forwarded only when the host also implements SelectionListener; otherwise it is dropped.
     */
    override fun onSelectionChanged(tourIds: List<Int>, tourCategoryTitle: CharSequence) {
        (tourSelectionListener as? TourListener.SelectionListener)?.onSelectionChanged(tourIds, tourCategoryTitle)
    }

    override fun onDownloadProgress(id: Int, progress: Float) {
        moreToursView?.updateProgress(id, progress)
    }

    override fun onDownloadComplete(id: Int, success: Boolean) {
        // Reports full progress first, whether or not the download succeeded.
        onDownloadProgress(id, 1F)

        val tour = viewModel.getTourById(id)
        // The dialog appears only for a known tour and a successful download; failures and unknown
        // ids only update progress.
        if (tour != null && success) {
            val alertDialogBuilder = AlertDialog.Builder(requireContext())
            alertDialogBuilder.setTitle(getString(R.string.tour_download_dialog_successful_title, tour.name))
            alertDialogBuilder.setMessage(R.string.tour_download_successful_message)
            alertDialogBuilder.setPositiveButton(R.string.tour_download_successful_launch_tour_button_text) { _, _ ->
                tourSelectionListener?.openTour(tour)
            }
            alertDialogBuilder.setNegativeButton(R.string.option_cancel, null)
            alertDialogBuilder.create().show()
        }
    }
}
