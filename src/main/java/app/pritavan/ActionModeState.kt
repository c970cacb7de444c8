/*
 * Holds an action mode's on/off flag and the menu actions it offers, each titled by looking its id
 * up in the companion's table. setItemEnabled adds an id at most once or removes it, and
 * findAction fails hard on an absent id. Equality checks both the flag and the actions.
 */
package app.pritavan

import i18n.Strings

class ActionModeState(@JvmField var started: Boolean) {
    @JvmField var actions = ActionList()

    fun addAction(id: Int, selected: Boolean = false): ActionItem {
        val menuFlag = ActionItem(id, ActionTitles.title(id), selected)
        actions.add(menuFlag)
        return menuFlag
    }

    /**
     * Throws Error, not an Exception, when no action has the id, so catch blocks for Exception do
     * not catch it.
     */
    fun findAction(id: Int): ActionItem = actions.items.find { it.id == id } ?: throw Error("Action id=$id not found")

    /** Whether the mode is on, as the organizer's view model asks it. */
    val isEnabled: Boolean
        get() = started

    /** The menu's items, including those added with a title of their own. */
    val extraItems: MutableList<ActionItem>
        get() = actions.items

    /** Offers the action [id] (once) or withdraws it. */
    fun setItemEnabled(id: Int, enabled: Boolean) {
        if (!enabled) {
            actions.removeById(id)
        } else if (!actions.containsId(id)) {
            addAction(id)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is ActionModeState) return false
        // hashCode covers only the actions, so two states differing just in started share a hash
        // and are told apart by the started check below.
        val hashEquals = hashCode() == other.hashCode()
        if (!hashEquals) return false
        if (started != other.started) return false
        if (actions != other.actions) return false
        return true
    }

    override fun hashCode(): Int {
        val hash = actions.hashCode()
        return hash
    }

    override fun toString(): String {
        return "ActionModeState: started=$started, $actions"
    }

    companion object ActionTitles {
        /**
         * Ids outside the table get the untranslated text Unknown rather than an error.
         */
        fun title(id: Int): String = when (id) {
            16 -> Strings.translate("Share")
            1048576 -> Strings.translate("Horizon Level")
            16777216 -> Strings.translate("Sky edge")
            268435456 -> Strings.translate("Erase the sky")
            1 -> Strings.translate("Properties")
            256 -> Strings.translate("Comments")
            4096 -> Strings.translate("Delete")
            65536 -> Strings.translate("Pan and Crop")
            2 -> Strings.translate("Surprises")
            else -> "Unknown"
        }

        fun getActionTitle(id: Int): String = title(id)
    }
}
