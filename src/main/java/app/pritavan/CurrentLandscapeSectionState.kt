/*
 * Holds the landscape shown in the current-landscape section, possibly none, and its action mode,
 * which starts off; item and actions are aliases for the same two fields.
 */
package app.pritavan

class CurrentLandscapeSectionState {
    var landscape:  LandscapeItem?
    var actionMode: ActionModeState

    constructor() {
        landscape = null
        actionMode = ActionModeState(false)
    }

    /** The landscape, under the name the organizer's view model uses. */
    var item: LandscapeItem?
        get() = landscape
        set(value) { landscape = value }

    /** The section's menu, under the name the organizer's view model uses. */
    var actions: ActionModeState
        get() = actionMode
        set(value) { actionMode = value }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is CurrentLandscapeSectionState) return false
        val hashEquals = hashCode() == other.hashCode()
        if (!hashEquals) return false
        // A null and a non-null landscape differ; two nulls fall through to the action-mode check.
        if ((landscape == null) != (other.landscape == null)) return false
        if (landscape != null) if (landscape != other.landscape) return false
        if (actionMode != other.actionMode) return false
        return true
    }

    override fun hashCode(): Int {
        // Only the landscape feeds the hash, 1 when it is null, so states differing only in
        // actions hash alike and equals decides.
        val hash = landscape?.hashCode() ?: 1
        return hash
    }

    override fun toString(): String {
        return "CurrentLandscapeSectionState: item=$landscape, actions=$actionMode"
    }
}
