package app.pritavan

import app.widget3.ItemAction

class LandscapeActionItem(
    id: Int,
    item: LandscapeItem,
    removed: Boolean,
    added: Boolean
): ItemAction(
    id,
    item,
    removed,
    added
) {
    /**
     * The item's category, by which the organizer finds the category and the list the item is in.
     * The cast assumes the base item is still a LandscapeItem, as the constructor requires; it
     * throws ClassCastException if that changes.
     */
    val landscapeId: String get() = ((item as LandscapeItem).categoryId)

    /** The item was changed or replaced in place, neither added nor removed. */
    val replace: Boolean get() = !removed && !added

    val remove: Boolean get() = removed

    /** The row's index in its category. */
    val index: Int get() = id

    val isRemoved: Boolean get() = removed

    /** The row changed in place. */
    val isUpdated: Boolean get() = replace

    val updated: Boolean get() = replace

    companion object ActionItemFactory {
        /** An item at index [id] whose contents changed in place. */
        fun changed(id: Int, item: LandscapeItem): LandscapeActionItem = LandscapeActionItem(id, item, false, false)

        fun removed(id: Int, item: LandscapeItem): LandscapeActionItem = ofRemoved(id, item)

        fun create(id: Int, item: LandscapeItem): LandscapeActionItem = changed(id, item)

        fun delete(id: Int, item: LandscapeItem): LandscapeActionItem = ofRemoved(id, item)

        /** The item at index [id] was replaced by [item]. */
        fun replace(id: Int, item: LandscapeItem): LandscapeActionItem = changed(id, item)

        // Sets markedRemoved as well as passing removed=true to the base constructor.
        fun ofRemoved(id: Int, item: LandscapeItem): LandscapeActionItem {
            val action = LandscapeActionItem(id, item, true, false)
            action.markedRemoved = true
            return action
        }

        // Sets markedAdded as well as passing added=true to the base constructor.
        fun ofAdded(id: Int, item: LandscapeItem): LandscapeActionItem {
            val action = LandscapeActionItem(id, item, false, true)
            action.markedAdded = true
            return action
        }
    }
}
