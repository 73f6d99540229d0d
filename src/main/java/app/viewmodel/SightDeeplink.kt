/*
 * Sights to page through, plus the index of the target sight, or -1 when it is absent.
 */
package app.viewmodel

import app.model.Sight

internal data class SightDeeplink(val sights: List<Sight>, val position: Int)
