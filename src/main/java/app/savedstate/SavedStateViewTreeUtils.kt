package app.savedstate

import android.view.View
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Stores the saved state owner as a tag of this view.
 */
fun View.setViewTreeSavedStateOwner(owner: SavedStateRegistryOwner?) {
    // Passing null clears the stored owner.
    setTag(androidx.savedstate.R.id.view_tree_saved_state_registry_owner, owner)
}
