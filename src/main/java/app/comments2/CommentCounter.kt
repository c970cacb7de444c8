package app.comments2

/**
 * What the server last said about the open comment thread: how many comments it has, and whether
 * the signed-in commenter moderates it.
 */
class CommentCounter {
    private var count = 0
    private var moderator = false

    fun getCount(): Int = count

    /** A count below zero is kept at zero. */
    fun setCount(value: Int) {
        count = value.coerceAtLeast(0)
    }

    fun isModerator(): Boolean = moderator

    fun setModerator(value: Boolean) {
        moderator = value
    }
}
