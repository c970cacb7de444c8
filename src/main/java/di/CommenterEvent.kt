package di

import app.melrarel.Commenter

/**
 * A change to one row of the commenter list: the row at [index] was redrawn for [commenter], or
 * [commenter] was taken out of the list at [index].
 */
sealed class CommenterEvent(val index: Int, val commenter: Commenter) {
    /** The row's index, under the name the list's listener reads. */
    val position: Int get() = index
    val isChanged: Boolean get() = this is Updated
    val isRemoved: Boolean get() = this is Removed

    class Updated(index: Int, commenter: Commenter) : CommenterEvent(index, commenter)

    class Removed(index: Int, commenter: Commenter) : CommenterEvent(index, commenter)

    companion object {
        @JvmStatic
        fun updated(index: Int, commenter: Commenter): CommenterEvent = Updated(index, commenter)

        @JvmStatic
        fun removed(index: Int, commenter: Commenter): CommenterEvent = Removed(index, commenter)
    }
}
