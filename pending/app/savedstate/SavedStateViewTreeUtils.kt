package app.savedstate

import android.view.View

/**
 * Stores the saved state owner as a tag of this view.
 */
fun View.setViewTreeSavedStateOwner(owner: SavedStateOwner?) {
    // Passing null clears the stored owner.
    setTag(ViewTags.savedStateOwner, owner)
}
