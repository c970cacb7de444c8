package app.fragment

import androidx.fragment.app.FragmentManager

object FragmentUtils {
    /**
     * Removes the fragment added under [tag], if any, at once, so a fragment added next under the
     * same tag is the only one. After the state is saved the removal may be lost on restore.
     */
    @JvmStatic
    fun removeByTag(fragmentManager: FragmentManager, tag: String) {
        val fragment = fragmentManager.findFragmentByTag(tag) ?: return
        val transaction = fragmentManager.beginTransaction().remove(fragment)
        if (fragmentManager.isStateSaved) transaction.commitNowAllowingStateLoss() else transaction.commitNow()
    }
}
