/*
 * Pairs a landscape with its category and its index in that category's items. It is the item each
 * browse card is bound to, with value equality over all three fields.
 */
package app.landscape.organizer

import app.pritavan.CategoryViewItem
import app.pritavan.LandscapeItem

class PositionedLandscape(
    val position: Int,
    val categoryItem: CategoryViewItem,
    val landscapeItem: LandscapeItem
) {

    override fun toString(): String {
        return "pos=$position, cat=${categoryItem.id}, landscape=${landscapeItem.landscapeId}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is PositionedLandscape) {
            return false
        }
        if (position != other.position) return false
        if (categoryItem != other.categoryItem) return false
        if (landscapeItem != other.landscapeItem) return false
        return true
    }

    /**
     * The hash folds in the same three fields that equals compares, so objects that are equal also
     * hash equal.
     */
    override fun hashCode(): Int {
        var result = position
        result = 31 * result + categoryItem.hashCode()
        result = 31 * result + landscapeItem.hashCode()
        return result
    }
}
