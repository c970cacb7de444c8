package navigation

import androidx.fragment.app.FragmentManager
import yo.app.R

/**
 * The photo editor's steps are fragments stacked in one container of its activity; this goes back
 * a step or clears the whole stack.
 */
object EditorNavigator {
    /** The view the editor's step fragments are placed in. */
    @JvmField
    val CONTAINER_ID = R.id.editor_container

    /** Goes back one step; immediate pops the step now instead of on the next frame. */
    @JvmStatic
    fun navigateBack(fm: FragmentManager?, immediate: Boolean) {
        val manager = fm ?: return
        if (manager.backStackEntryCount == 0) return
        if (immediate) manager.popBackStackImmediate() else manager.popBackStack()
    }

    /** Removes every step on the back stack, leaving the first fragment. */
    @JvmStatic
    fun clearStack(fm: FragmentManager) {
        if (fm.backStackEntryCount == 0) return
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
}
