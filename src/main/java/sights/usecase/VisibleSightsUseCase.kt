/*
 * Supplies only those sights from the manager's filtered list whose isPremium check passes,
 * keeping their original order.
 */
package sights.usecase

import app.model.Sight
import app.sight.SightsManager

class VisibleSightsUseCase(
    private val sightsManager: SightsManager
) : SightsSource {

    override fun invoke(): List<Sight> {
        return sightsManager.filteredSights.fold(mutableListOf()) { acc, sight ->
            if (sight.isPremium())
                acc.add(sight)
            acc
        }
    }
}
