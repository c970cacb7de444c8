package navigation

import app.main.YoWindow

/**
 * The TV screen's back stack of routes over one window: the fragment pushes a route (the one the
 * launch intent carried, or one opened later) and pops it on back; [reset] empties it when the
 * fragment goes away.
 */
class BackStackController(val win: YoWindow) {
    private val stack = ArrayList<String>()

    /** The current route, the top of the stack; setting one pushes it. */
    var route: String?
        get() = stack.lastOrNull()
        set(value) {
            if (value != null) push(value)
        }

    val isEmpty: Boolean get() = stack.isEmpty()

    fun push(route: String) {
        stack.add(route)
    }

    /** Drops the current route; false when there was none to drop. */
    fun pop(): Boolean {
        if (stack.isEmpty()) return false
        stack.removeAt(stack.size - 1)
        return true
    }

    fun reset() {
        stack.clear()
    }
}
