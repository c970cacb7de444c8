/*
 * Holds the handle cptr for spine animation data and forwards event registration and mix settings
 * to the spine bridge from FlagSimulator.getInstance().getSpine(), passing cptr as the target;
 * none of these calls use renderer.
 */
package rs.lib.mp.spine

import app.core.FlagSimulator
import rs.lib.mp.pixi.MpPixiRenderer

class SpineAnimationData(val cptr: Long, val renderer: MpPixiRenderer) {

    val isNull: Boolean
        get() = cptr == 0L

    fun addEvent(animName: String, index: Int, eventName: String) {
        FlagSimulator.getInstance().getSpine().animDataAddEvent(cptr, animName, index, eventName)
    }

    fun setDefaultMix(defaultMix: Float) {
        FlagSimulator.getInstance().getSpine().animDataSetDefaultMix(cptr, defaultMix)
    }

    fun setMix(fromName: String, toName: String, mix: Float) {
        FlagSimulator.getInstance().getSpine().animDataSetMix(cptr, fromName, toName, mix)
    }
}
