/*
 * Shows one game's overview as a full-screen dialog: a grid of discovered sights, a score line,
 * start and stop buttons, and links to the rules and treasure map dialogs. onCreate builds the
 * view model from the gameId in the arguments and starts feeding discovered sights to the grid
 * adapter, so onCreateView can rely on viewModel already being set. onCreateView wires the buttons
 * and launches collectors that update the empty text, button visibility and score whenever the
 * view model's flows emit. Tapping a sight in the grid calls openSight, which launches an
 * augmented reality activity.
 */
package geocaching.game.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.sight.ar.ui.AugmentedRealityActivity
import com.quadatec.futurehistory.sight.ar.ui.AugmentedRealityActivityLandscape
import com.quadatec.futurehistory.taunusstein.R
import com.google.android.material.button.MaterialButton
import app.di.DependencyFactory
import app.model.Sight
import app.ui.adapter.GridSightAdapter
import app.ui.holder.SightHolder.SightCallback
import gameoverview.GameOverviewViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import unnamed.bindCloseButton

/**
 * The gameId (the tour id, kept in the arguments) picks the view model factory and the sight
 * stream, so both must see the same value.
 */
class GameOverviewDialogFragment() : DialogFragment(), SightCallback {

    /**
     * Keeping the id in the arguments rather than a field lets it survive when the system
     * recreates the fragment through the no-argument constructor.
     */
    constructor(gameId: Int) : this() {
        arguments = bundleOf(ARG_GAME_ID to gameId)
    }

    /**
     * Read from the arguments on every access; requireArguments throws if the fragment was made
     * with the no-argument constructor and never given arguments.
     */
    private val gameId get() = requireArguments().getInt(ARG_GAME_ID)

    lateinit var viewModel: GameOverviewViewModel

    /**
     * Passing this as the callback routes taps in the grid to openSight.
     */
    private val trophyAdapter = GridSightAdapter(this)

    override fun openSight(sight: Sight) {
        // Enabled sights open the landscape AR screen, as the game's notifications do.
        val intent = if (sight.enabled) {
            AugmentedRealityActivityLandscape.createIntentWithTour(context, sight, gameId)
        } else {
            // A disabled sight opens the other AR screen with a one-item list holding only that
            // sight, and no tour id is passed.
            AugmentedRealityActivity.createIntent(context, listOf(sight), sight)
        }
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Called in onCreate because the dialog is built after it, so the full-screen theme is in
        // place in time.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullscreenDialogTheme)
        // The cast throws if the application object is not a FutureHistoryApplication.
        val factory = DependencyFactory.createGameOverviewViewModelFactory(requireActivity().application as FutureHistoryApplication, gameId)
        // Scoped to this fragment, so a configuration change returns the same view model instead
        // of building a new one.
        viewModel = ViewModelProvider(this, factory).get(GameOverviewViewModel::class.java)

        // Tied to the fragment's lifecycle rather than the view's, so the adapter is filled even
        // while no view exists; collectLatest drops an unfinished update when a newer list
        // arrives.
        lifecycleScope.launch {
            viewModel.getDiscoveredSights.getDiscoveredSights(gameId).collectLatest { sights ->
                trophyAdapter.loadItems(sights)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.view_geocaching_game_overview, container, false)

        view.findViewById<MaterialButton>(R.id.treasure_map_button).setOnClickListener {
            showTreasureMapDialog()
        }
        view.findViewById<MaterialButton>(R.id.rules_of_game_button).setOnClickListener {
            showRulesDialog()
        }

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        val title = viewModel.loadTour().title
        toolbar.bindCloseButton(title) { dismiss() }

        // Trophies list
        setupTrophyGrid(view.findViewById(R.id.geocaching_game_trophies_grid))

        // Each launchWhenStarted block suspends while the fragment is below STARTED and resumes
        // when it is started again.
        lifecycleScope.launchWhenStarted {
            // Collects the same sight stream a second time, only to show the empty-state text when
            // the list has no items.
            viewModel.getDiscoveredSights.getDiscoveredSights(gameId).collectLatest { sights ->
                view.findViewById<TextView>(R.id.geocaching_game_trophies_empty_text).visibility =
                    if (sights.isEmpty()) View.VISIBLE else View.GONE
            }
        }

        lifecycleScope.launchWhenStarted {
            // Example: active and not finished shows only Stop; finished hides both; neither
            // active nor finished shows only Start.
            viewModel.gamePlayStatus.collectLatest { status ->
                view.findViewById<MaterialButton>(R.id.geocaching_game_start_button).visibility =
                    if (status.isActive || status.isFinished) View.GONE else View.VISIBLE
                view.findViewById<MaterialButton>(R.id.geocaching_game_stop_button).visibility =
                    if (status.isActive && !status.isFinished) View.VISIBLE else View.GONE
            }
        }

        lifecycleScope.launchWhenStarted {
            // Score and total fill both the visible text and the accessibility description, so
            // with score 3 and total 10 both format strings get 3 and 10.
            viewModel.scores.collectLatest { gameScore ->
                view.findViewById<TextView>(R.id.geocaching_game_title_trophies_count).apply {
                    text = getString(
                        R.string.geocaching_game_overview_trophies_count,
                        gameScore.score,
                        gameScore.total
                    )
                    contentDescription = getString(
                        R.string.a11y_geocaching_game_overview_trophies_count,
                        gameScore.score,
                        gameScore.total
                    )
                }
            }
        }

        view.findViewById<MaterialButton>(R.id.geocaching_game_start_button).setOnClickListener {
            // These handlers only call the view model; the buttons change visibility only through
            // the gamePlayStatus collector above.
            viewModel.startGeofencing(requireContext())
        }
        view.findViewById<MaterialButton>(R.id.geocaching_game_stop_button).setOnClickListener {
            viewModel.stopGeofencing(requireContext())
        }

        return view
    }

    private fun setupTrophyGrid(view: RecyclerView) {
        // The span count comes from a resource integer, so it can differ by screen configuration.
        view.layoutManager = GridLayoutManager(view.context, view.resources.getInteger(R.integer.sight_grid_span_count), RecyclerView.VERTICAL, false)
        view.adapter = trophyAdapter
    }

    private fun showRulesDialog() {
        // Shown through the activity's fragment manager, so the rules dialog is not a child of
        // this dialog and stays open if this one is dismissed.
        RulesOfGameDialogFragment().show(requireActivity().supportFragmentManager, "RulesOfGameDialogFragment")
    }

    private fun showTreasureMapDialog() {
        TreasureMapDialogFragment().show(requireActivity().supportFragmentManager, "TreasureMapDialogFragment")
    }

    companion object {
        private const val ARG_GAME_ID = "gameId"
    }
}
