/*
 * Builds a HotspotViewModel for its sight with the given mapper, whatever ViewModel class is
 * requested.
 */
package hotspots

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.model.Sight

/**
 * Factory for [HotspotViewModel]
 */
class HotspotViewModelFactory(
    private val sight: Sight,
    private val hotspotMapper: HotspotMapper
) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // If any class other than HotspotViewModel is requested, the cast fails at the caller.
        @Suppress("UNCHECKED_CAST")
        return HotspotViewModel(hotspotMapper, sight) as T
    }
}
