/*
 * Tracks whether notable date 1 holds and the scene is visible, recomputing at attach setup and on
 * day-flagged updates; the activation hooks fire only when that state flips.
 */
package app.scene2

import landscape.LandscapeDelta
import landscape2.LandscapePart

class HolidayLayer : LandscapePart() {
    private var active: Boolean = false

    private fun onActivated() {
    }

    private fun onDeactivated() {
    }

    private fun updateActive() {
        val context = context2
        val isActive = context.day.isNotableDate(1) && context.isVisible()
        if (active == isActive) return
        active = isActive
        if (isActive) onActivated() else onDeactivated()
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.day) {
            updateActive()
        }
    }

    override fun onAttachSetup() {
        updateActive()
    }

    override fun onDetach() {
        // Detaching while active counts as a deactivation, so the hooks stay paired.
        if (!active) return
        active = false
        onDeactivated()
    }
}
