/*
 * Drives an armature display through AnimationSupport: animation requests select and play an
 * animation by name, looping is toggled on the body, and loop completions of the nested "Profile"
 * armature are relayed through this controller's own events.
 */
package app.armature

import app.anim.ArmatureInstance
import app.anim.ArmatureDisplay
import app.spine.AnimationSupport
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer

class ArmatureLoopController(
    private val container: DisplayObjectContainer,
    private val armatureBody: ArmatureDisplay
) : AnimationSupport(container) {
    private var profileLoopTarget: ArmatureInstance? = null

    private val loopListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            events.dispatch()
        }
    }

    override fun setAnimation(index: Int, name: String, loop: Boolean, reset: Boolean) {
        armatureBody.selectAnimation(name)
        armatureBody.play()
    }

    fun setLoopEnabled(enabled: Boolean) {
        armatureBody.setLooping(enabled)
    }

    /**
     * Detaches the listener from the previously bound armature before attaching it to the current
     * "Profile" lookup, so repeated calls do not leave two listeners; a null lookup leaves nothing
     * bound.
     */
    fun bindProfileLoop(id: String) {
        profileLoopTarget?.removeEventListener("loopComplete", loopListener)
        val target = armatureBody.findArmature("Profile")
        target?.addEventListener("loopComplete", loopListener)
        profileLoopTarget = target
    }
}
