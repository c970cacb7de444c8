package navigation

import app.main.YoWindow

/**
 * The TV screen's back stack of routes over one window: the fragment pushes a route (the one the
 * launch intent carried) and [reset] empties it when the fragment goes away.
 */
class BackStackController(win: YoWindow) {
    private val stack = ArrayList<String>()

    /** The current route, the top of the stack; setting one pushes it. */
    var route: String?
        get() = stack.lastOrNull()
        set(value) {
            if (value != null) stack.add(value)
        }

    fun reset() {
        stack.clear()
    }
}
