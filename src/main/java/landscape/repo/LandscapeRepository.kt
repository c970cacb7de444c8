package landscape.repo

import app.pritavan.LandscapeItem

/**
 * A category's landscapes as kept in one storage (plain files or SAF documents): lists the items,
 * loads an item's landscape info off the main thread, and deletes landscapes.
 */
abstract class LandscapeRepository {
    /** True when the landscape with this id lives in this repository's storage. */
    abstract fun containsLandscape(landscapeId: String): Boolean

    /** Deletes the landscape's files; true when they are gone. */
    abstract fun deleteLandscape(landscapeItem: LandscapeItem): Boolean

    /** True when the storage can be read (its permission is granted). */
    abstract fun isReady(): Boolean

    /** Lists the stored landscapes as items without their info; called off the main thread. */
    abstract fun loadItems(): List<LandscapeItem>

    /** Loads the item's info in the background and calls [callback] with the filled item. */
    abstract fun loadItemInfoAsync(item: LandscapeItem, callback: (LandscapeItem) -> Unit)
}
