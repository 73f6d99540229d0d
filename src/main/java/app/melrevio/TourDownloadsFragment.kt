/*
 * A fragment that lists tours, shows download progress for them and offers buttons to download or
 * remove all of them. onCreate builds the two view models, the download receiver and an empty
 * adapter, and onViewCreated binds the toolbar, list and buttons. onResume registers the receiver,
 * reloads the tour list and starts collecting pending downloads, while onPause unregisters the
 * receiver. Download and removal flows from TourDownloadsViewModel add or remove tours in the
 * adapter one at a time. After each change, the empty-state text and both buttons are worked out
 * again from the adapter's items.
 */
package app.melrevio

import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.TourListener
import app.logging.Logs.Forest
import app.media.DownloadReceiver
import app.model.Tour
import app.tour.TourViewModel
import app.tour.TourViewModelFactory
import app.tour2.TourListAdapter2
import com.quadatec.futurehistory.taunusstein.R
import com.quadatec.futurehistory.tour.list.TourListActivity
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Both factories come in through the constructor and are used in onCreate to get view models
 * scoped to this fragment.
 */
class TourDownloadsFragment(
    private val tourViewModelFactory: TourViewModelFactory,
    private val tourDownloadsViewModelFactory: TourDownloadsViewModelFactory
) : Fragment(R.layout.fragment_tour_downloads), TourListener, DownloadReceiver.DownloadListener {
    private lateinit var tourViewModel: TourViewModel
    private lateinit var tourDownloadsViewModel: TourDownloadsViewModel

    private lateinit var tourListAdapter: TourListAdapter2
    private lateinit var melreVioBroadcastReceiver: DownloadReceiver

    private lateinit var downloadAllToursButton: MaterialButton
    private lateinit var clearAllToursButton: MaterialButton
    private lateinit var noToursAvailableTextView: TextView

    /**
     * Set in onAttach only when the host context implements TourListener, and cleared in onDetach;
     * onTourChosen forwards chosen tours to it.
     */
    private var listener: TourListener? = null

    /**
     * A tour not in the adapter gives index -1 and is ignored. Otherwise the progress goes as a
     * change payload, so tourId 7 at row 3 with 0.5f becomes notifyItemChanged(3, 0.5f).
     */
    private fun updateTourProgress(tourId: Int, progress: Float) {
        val index = tourListAdapter.indexOfId(tourId)

        if (index != -1) {
            tourListAdapter.notifyItemChanged(index, progress)
        }
    }

    /**
     * Every add refreshes the empty-state text and the buttons, so both follow the adapter's new
     * contents.
     */
    private fun addTourToAdapter(tour: Tour) {
        tourListAdapter.addItem(tour)
        updateNoToursVisibility()
        updateButtons()
    }

    private fun setupRecyclerView(view: View) {
        // Must be bound before updateNoToursVisibility runs at the end of this method.
        noToursAvailableTextView = view.findViewById(R.id.no_tours_available_text_view)

        val dividerItemDecoration =
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)

        view.findViewById<RecyclerView>(R.id.tour_downloads_recycler_view).let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.adapter = tourListAdapter
            recyclerView.addItemDecoration(dividerItemDecoration)
        }

        updateNoToursVisibility()
    }

    private fun setupToolbar(view: View) {
        val tourListActivity = activity as TourListActivity
        tourListActivity.initializeToolbar(view)
        requireActivity().title = getString(R.string.tour_downloads_title)
    }

    private fun setupButtons(view: View) {
        downloadAllToursButton = view.findViewById<MaterialButton>(R.id.download_all_tours_button)
        downloadAllToursButton.setOnClickListener { onDownloadAllClicked(it) }

        clearAllToursButton = view.findViewById<MaterialButton>(R.id.clear_all_tours_button)
        clearAllToursButton.setOnClickListener { onClearAllClicked(it) }
    }

    private fun onDownloadAllClicked(view: View) {
        onDownloadAllRequested()
    }

    private fun onClearAllClicked(view: View) {
        removeAllTours()
    }

    private fun setupViews(view: View) {
        setupToolbar(view)
        setupRecyclerView(view)
        setupButtons(view)
    }

    private fun downloadAllTours() {
        // Runs in the view lifecycle scope, so collection stops when the view is destroyed; each
        // tour the flow emits is added to the list.
        viewLifecycleOwner.lifecycleScope.launch {
            tourDownloadsViewModel.downloadAllTours(requireContext()).collect { tour ->
                Forest.logDebug("downloadAllTours(), tour: ${tour.id}")

                addTourToAdapter(tour)
            }
        }
    }

    private fun removeAllTours() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Passes the adapter's current items; collectLatest cancels handling of an emitted
            // tour if the next one arrives first.
            tourDownloadsViewModel.removeTours(
                requireContext(),
                tourListAdapter.items
            ).collectLatest { tour ->
                Forest.logDebug("removeAllTours(), tour: ${tour.id}")

                removeTourFromAdapter(tour.id)
            }
        }
    }

    /**
     * Mirrors addTourToAdapter: a removal also refreshes the empty-state text and the buttons.
     */
    private fun removeTourFromAdapter(tourId: Int) {
        tourListAdapter.removeItem(tourId)
        updateNoToursVisibility()
        updateButtons()
    }

    private fun onDownloadAllRequested() {
        downloadAllTours()
    }

    /**
     * Replaces every row, then refreshes the buttons; the empty-state text is left to the caller.
     */
    private fun updateTours(tours: List<Tour>) {
        tourListAdapter.setItems(tours)
        updateButtons()
    }

    private fun updateAllTours() {
        // Uses the fragment's lifecycle scope and suspends while below STARTED. Each onResume
        // launches another collection of pending downloads.
        lifecycleScope.launchWhenStarted {
            tourDownloadsViewModel.updatePendingTourDownloads(requireContext())
                .collect { tour ->
                    addTourToAdapter(tour)
                }
        }
    }

    private fun updateNoToursVisibility() {
        noToursAvailableTextView.isVisible = tourListAdapter.itemCount == 0
    }

    /**
     * Reads the adapter's items, so it must run after they change.
     */
    private fun updateButtons() {
        val tours = tourListAdapter.items

        // The download button shows only when hasPendingChanges is true, and its label carries the
        // size delta.
        downloadAllToursButton.isVisible = tourDownloadsViewModel.hasPendingChanges(tours)
        downloadAllToursButton.text = getString(
            R.string.tour_downloads_download_all_tours_with_size_button_text,
            tourDownloadsViewModel.formatSizeDelta(tours)
        )

        // The clear button shows only when isUnchanged is true, and its label carries the total
        // size.
        clearAllToursButton.isVisible = tourDownloadsViewModel.isUnchanged(tours)
        clearAllToursButton.text = getString(
            R.string.tour_downloads_remove_all_tours_with_size_button_text,
            tourDownloadsViewModel.formatSize(tours)
        )
    }

    override fun onTourChosen(tour: Tour) {
        listener?.onTourChosen(tour)
    }

    /**
     * Called by DownloadReceiver while it is registered, which is between onResume and onPause.
     */
    override fun onDownloadProgress(tourId: Int, progress: Float) {
        Forest.logDebug("onDownloadProgress(tourId: $tourId, progress: $progress)")

        updateTourProgress(tourId, progress)
    }

    /**
     * The whole list is reloaded here rather than a single row, and notifyUser is not used.
     */
    override fun onDownloadComplete(tourId: Int, notifyUser: Boolean) {
        Forest.logDebug("onDownloadComplete(tourId: $tourId)")

        updateTours(tourViewModel.getToursForContext(requireContext()))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // as? gives null rather than throwing when the host does not implement TourListener.
        listener = context as? TourListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        tourViewModel =
            ViewModelProvider(this, tourViewModelFactory).get(TourViewModel::class.java)
        tourDownloadsViewModel = ViewModelProvider(
            this,
            tourDownloadsViewModelFactory
        ).get(TourDownloadsViewModel::class.java)

        // Created once here and registered again on each resume.
        melreVioBroadcastReceiver = DownloadReceiver(this)

        // The adapter starts empty and keeps the listener value as it is at this point, which
        // onAttach has already set.
        tourListAdapter = TourListAdapter2(listOf(), listener)
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    /**
     * The receiver is registered only while the fragment is resumed, so download broadcasts sent
     * while paused never reach onDownloadProgress or onDownloadComplete. Register and unregister must stay
     * paired across onResume and onPause.
     */
    override fun onPause() {
        super.onPause()

        LocalBroadcastManager
            .getInstance(requireContext())
            .unregisterReceiver(melreVioBroadcastReceiver)
    }

    override fun onResume() {
        super.onResume()

        // Only broadcasts matching DownloadReceiver.ACTION reach the receiver.
        LocalBroadcastManager
            .getInstance(requireContext())
            .registerReceiver(
                melreVioBroadcastReceiver,
                IntentFilter(DownloadReceiver.ACTION)
            )


        // The stored tours are loaded first, then the empty-state text is updated, and only then
        // are pending downloads collected into the list.
        updateTours(tourViewModel.getToursForContext(requireContext()))
        updateNoToursVisibility()
        updateAllTours()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs after onCreate, so the adapter and view models already exist when the views are
        // bound.
        setupViews(view)
    }
}
