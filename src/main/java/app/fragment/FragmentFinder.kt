/*
 * Kotlin extensions on FragmentManager: one returns the last fragment in its list, or null when
 * the list is empty, and the other removes the fragment with a given tag if one exists.
 */
@file:JvmName("FragmentFinder")

package app.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

fun FragmentManager.getLastFragment(): Fragment? {
    val fragments = this.fragments
    return if (fragments.isNotEmpty()) fragments.last() else null
}

fun FragmentManager.removeFragmentByTag(tag: String) {
    findFragmentByTag(tag)?.let {
        beginTransaction().remove(it).commit()
    }
}
