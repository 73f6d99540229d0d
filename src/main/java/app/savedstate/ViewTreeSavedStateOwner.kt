/*
 * Attaches a saved-state owner to a view as a tag under a dedicated resource id.
 */
package app.savedstate

import android.view.View
import com.quadatec.futurehistory.taunusstein.R

fun View.setSavedStateOwner(owner: SavedStateOwner) = setTag(R.id.view_tree_saved_state_owner, owner)
