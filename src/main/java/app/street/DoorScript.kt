/*
 * Runs a man's door walk as a sub-tween and marks the StreetDoor as occupied. doStart sets
 * location.active and runs manScript with onFinish, and onFinish clears active only when the walk
 * completed, then finishes this tween.
 */
package app.street

import app.core.Log2
import app.script.MotionTween
import app.man.script.Man
import app.man.script.DoorScript as ManDoorScript

class DoorScript(private val location: StreetDoor, man: Man): MotionTween() {
  @JvmField
  var manScript: ManDoorScript = ManDoorScript(man, location)


    private val onFinish: MotionListener = object : MotionListener {

        override fun onFinished(e:MotionTween) {
            var tween = this@DoorScript
            // Callbacks that arrive after this tween stopped running are ignored.
            if (!tween.running) return
            // release the door once the walk has completed
            if (e.isComplete()) {
                location.active = false
            }
            tween.finish()
        }
    }

    override fun doCancel() {
        if (isStarted && manScript.running) manScript.cancel()
    }

    override fun doStart() {
        if (location.active && manScript.man.direction == 3) {
            Log2.log("DoorScript.doStart(), the door is busy")
        }
        location.active = true
        runSubScriptWithCallback(manScript, onFinish)

    }
}
