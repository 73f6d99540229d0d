/*
 * Builds the tour screens' fragments with constructor arguments. The fragment system passes a
 * class name, the matching branch hands that fragment the shared view-model factories or the
 * preferences, and any other name falls back to the default construction in FragmentFactory.
 */
package app.tour

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory

import app.sight.TourPreferences
import app.tour.detail.TourDetailFragment
import app.melrevio.TourDownloadsFragment
import app.melrevio.TourDownloadsViewModelFactory
import com.quadatec.futurehistory.tour.list.TourGridFragment
import com.quadatec.futurehistory.tour.list.TourListFragment

class TourFragmentFactory(
    private val tourViewModelFactory: TourViewModelFactory,
    private val tourDownloadsViewModelFactory: TourDownloadsViewModelFactory,
    private val settings: TourPreferences,
) : FragmentFactory() {
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
        when (className) {
            // Matching uses fully qualified class names, so both list fragments receive the same
            // TourViewModelFactory instance but are separate fragment objects.
            TourListFragment::class.java.name -> TourListFragment(tourViewModelFactory)
            TourGridFragment::class.java.name -> TourGridFragment(tourViewModelFactory)
            // Only the downloads fragment takes both factories; the detail fragment gets the
            // preferences alone.
            TourDownloadsFragment::class.java.name -> {
                TourDownloadsFragment(
                    tourViewModelFactory,
                    tourDownloadsViewModelFactory,
                )
            }
            TourDetailFragment::class.java.name -> TourDetailFragment(settings)
            else -> super.instantiate(classLoader, className)
        }
}
