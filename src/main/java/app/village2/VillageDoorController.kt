/*
 * Drives the village house door's Spine animation on track 0 and ties its named events to door
 * sounds and the house light. playAnimation sets an animation and attaches a listener that routes
 * Spine events to the private sound and light handlers. updateGrandpa chooses between a full door
 * cycle and advancing the grandpa script. The door actor, its spine object, grandpa and the door
 * room are looked up through getters on each access instead of being stored.
 */
package app.village2

import app.grandpa.AnimalActor as ScriptGrandpaController
import app.village.house.VillageHouseRoom
import landscape2.LandscapeView3
import app.core.Log2
import app.landscape4.WinterLandscape
import app.landscape4.VillageLifePart
import random.RandomSource
import rs.lib.mp.pixi.DisplayObjectContainer as Container
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import app.spine.SpineActor

class VillageDoorController (private val view: LandscapeView3) {

    private val landscape = view.landscape as WinterLandscape
    private val container: Container = life.container

    // Spine event names handled in playAnimation
    private val animNames = arrayOf<String>("open_start", "open_end", "close_start", "close_end", "knock", "slam")
    /**
     * There are separate generators for open and close clips, so the two choices draw from
     * different sequences.
     */
    private val openRandom = RandomSource(2)
    private val closeRandom = RandomSource(2)

    fun getDoorActor(): SpineActor {
        return container.getChildByName("door") as SpineActor
    }
    
    fun hasAnimation2(animationName: String): Boolean {
		val state = this.doorSpine.state
		return state.hasAnimation(animationName)
	}

    private val grandpa: ScriptGrandpaController
        get() {
            return ((container.getChildByName("grandpa") as SpineActor).script as ScriptGrandpaController)
        }

    private val life: VillageLifePart
        get() {
            return landscape.life
        }

    private val doorSpine: SpineObject
        get() {
            return getDoorActor().spineObject
        }

    private val doorState: VillageHouseRoom
        get() {
            return landscape.house.door

        }

    /**
     * Returns idle when track 0 has no entry or no animation name, or when the current animation
     * is "idle" and has completed. Any other current animation counts as not idle.
     */
    fun isIdle(): Boolean {
        val op = this.doorSpine.state
        val e: SpineTrackEntry? = op.getCurrent(0)
        if (e == null) return true
        val name: String? = e.getAnimationName()
        if (name == null) {
            return true
        }
        if (name == "idle") return e.isComplete()
        return false
    }

    /**
     * When grandpa runs no script and has no special state, the door plays open_full and then
     * passes queue true for two idle_full, close_full and a final idle. While a script runs, a
     * busy grandpa is set to idle and one that is not busy picks its next action.
     */
    fun updateGrandpa() {
        if (!this.grandpa.isRunningScript()) {
            if (!this.grandpa.hasSpecialState()) {
                this.playAnimation("open_full", 1.0f)
                this.playAnimation("idle_full", 1.0f, true)
                this.playAnimation("idle_full", 1.0f, true)
                this.playAnimation("close_full", 1.0f, true)
                this.playAnimation("idle", 1.0f, true)
            }



        } else {
            if (this.grandpa.busy) {
                this.grandpa.playIdleAnimation()
            } else {
                this.grandpa.pickNextAction()
            }
            return
        }

    }

    fun playAnimation(animName: String, timeScale: Float, queue: Boolean = false): SpineTrackEntry? {
        // Track 0 is set without looping, and the queue flag is passed to setAnimation unchanged.
        var e: SpineTrackEntry = this.doorSpine.setAnimation(0, animName, false, queue)
        // A null entry means the spine has no animation by that name, so it is logged and null is
        // returned before any listener or time scale is set.
        if (e.isNull) {
            Log2.log("===" + getDoorActor().name + ": No such animation \"" + animName + "\" track:0")
            return null
        }
        e.setTimeScale(timeScale)
        // Only event type 5 reaches a handler, matched by name against animNames. For example,
        // "close_end" (index 3) turns the house light off through setDoorClosed.
        val playSound: ((Int, String) -> Unit) = { eventType, eventName,->
            if (eventType == 5) {

                if (eventName==this.animNames[0]) {
                    this.playOpenSound()
                } else if (eventName== this.animNames[1]) {
                    this.onIdleEvent()
                }else if (eventName == this.animNames[2]) {
                    this.playCloseSound()
                } else if (eventName == this.animNames[3]) {
                    this.setDoorClosed()
                } else if (eventName == this.animNames[4]) {
                    this.playKnockSound()
                } else if (eventName == this.animNames[5]) {
                    this.playSlamSound()
                }
            }

        }
        if (queue) {

            // With queue true, the listener forwards event types 0, 3 and 5, but only type 5 leads
            // to a handler.
            e.setListener{_, eventType, _, eventName,  ->
                if (eventType==0 || eventType==3 || eventType==5) {
                    playSound?.invoke(eventType, eventName)
                }
            }
        } else {
            playSound(0, "")
            // Otherwise only event types 3 and 5 are forwarded.
            e.setListener{_, eventType, _, eventName,  ->
                if (eventType==3 || eventType ==5) {
                    playSound?.invoke(eventType, eventName)
                }
            }
        }
        // Updating with zero time applies the new animation's pose at once without advancing it.
        this.doorSpine.update(0.0f)
        return e
    }

    private fun playOpenSound() {
		// Opening the door turns the door room's light on, and close_end turns it off again.
		this.doorState.setLightOn(true)
        // The clip number is nextInt(5) plus one, selecting among the door_open_ files.
        val i = this.openRandom.nextInt(5) + 1
        this.life.soundManager.startSound("village/door_open_" + i + ".ogg", 0.05f, 0f)
	}

    private fun playCloseSound() {
        val i = this.closeRandom.nextInt(5) + 1
        this.life.soundManager.startSound("village/door_close_" + i + ".ogg", 0.05f, 0f)
    }

    private fun playKnockSound() {
        this.life.soundManager.startSound("village/knock.ogg", 0.3f, 0f)
    }

    private fun playSlamSound() {
        this.life.soundManager.startSound("village/slam.ogg", 0.3f, 0f)
    }
    
    private fun setDoorClosed() {
		var state: VillageHouseRoom = this.doorState
		state.setLightOn(false)
	}


    private fun onIdleEvent() {
        // Nothing happens when the door has finished opening
    }

    companion object

}
