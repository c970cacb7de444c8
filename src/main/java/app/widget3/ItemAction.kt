package app.widget3

/**
 * A change to one row of an item list, sent to the views that show the list: the row at [id]
 * now holds [item], was [removed] from the list or [added] to it (neither means the row changed in
 * place). The marked flags record that a factory built the action as a removal or an addition.
 */
open class ItemAction(
    @JvmField val id: Int,
    @JvmField val item: Any,
    @JvmField val removed: Boolean,
    @JvmField val added: Boolean
) {
    var markedRemoved = false
    var markedAdded = false
}
