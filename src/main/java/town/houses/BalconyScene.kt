/*
 * Spawns one figure on a balcony after a random wait and removes it when its behaviour script
 * finishes. A looping SpawnMotionTween created in onStart calls scriptListener, which places the
 * figure through spawnBalcony and then reschedules. The figure's ProfileStandBehavior finish event
 * reaches eventListener, which disposes the figure and calls updateSpawnScript again.
 * balconySprite holds at most one figure. The timer is restarted only while men updates are
 * enabled, no figure is present and the part is playing. spawnScript is lateinit, so onStart must
 * run before anything touches it.
 */
package town.houses

import landscape2.LandscapePart
import app.man.script.Man
import app.man.script.ProfileStandBehavior
import app.random.RandomUtils
import rs.lib.mp.event.ObjectEventListener
import app.script.MotionTween
import script.SpawnMotionTween
import app.street.StreetLife
import app.scene2.TownScene
import app.core.Log2
import app.core.Size

class BalconyScene :LandscapePart() {

    companion object {
        /**
         * Bounds for the random delay drawn on every reschedule: 1000 to 600000, so one wait can
         * be up to 600 times longer than another.
         */
        private val spawnDelayRange = Size(1000f, 600000f)
    }

    private val scriptListener = object : MotionTween.MotionListener {
        override fun onFinished(s: MotionTween) {
            // Only a running tick spawns; the callbacks fired when the tween finishes or is
            // stopped are ignored.
            if (!s.isRunning) return
            spawnBalcony()
            // This reschedules with a fresh delay, but a figure now exists, so the call stops the
            // timer instead and no second spawn is attempted until the figure is gone.
            updateSpawnScript()
        }
    }

    private val eventListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            event as MotionTween.FinishEvent
            val script = event.script
            // Detaches itself, since each spawn adds this listener to a new script.
            script.finishDispatcher.removeListener(this)
            val s = balconySprite
            // Disposes only a figure that is still live, then clears the slot so that
            // updateSpawnScript can start the timer again.
            if (s != null && !s.isDisposed) s.dispose()
            balconySprite = null
            updateSpawnScript()
        }

    }


    private var balconySprite: Man? = null

    /**
     * Запланированное выполнение скрипта, в котором спавнится спрайт
     */
    private lateinit var spawnScript: SpawnMotionTween

    private fun createBalconySprite(): Man {
        // The cast requires the landscape to be a TownScene and throws a ClassCastException
        // otherwise.
        val it = (landscape as TownScene).streetLife
        val sprite = it.menController.createManOfType(1)
        return sprite
    }

    private fun spawnBalconyFromKey() {
        spawnBalcony()
    }


    /**
     * Refuses to run while a figure exists, for both timer ticks and the key path.
     */
    private fun spawnBalcony() {
        if (balconySprite!= null) {
            Log2.log("Balcony.spawn(), Balcony is busy")
            return
        }
        val scaleFactor = scaleFactor
        val sprite = createBalconySprite()
        // Positions scale with scaleFactor: at scaleFactor 2 the figure is placed at x 80 and y
        // 418.
        val startX = (40 * scaleFactor).toInt()
        sprite.projector = null
        sprite.setScreenX(startX.toFloat())
        sprite.setScreenY( + 209 * scaleFactor)
        sprite.scale = (sprite.scale * 0.9).toFloat()
        sprite.isZOrderUpdateEnabled = false
        // Inserted at index 0 of the container's children, with z-order updates turned off on the
        // figure.
        container.addChildAt(sprite, 0)
        balconySprite = sprite
        val script = ProfileStandBehavior(sprite)
        script.outfitColor = startX
        script.itemType = (10 * scaleFactor).toInt()
        // eventListener is what later clears balconySprite. Without it the slot would stay busy
        // and no further spawns would happen.
        script.finishDispatcher.add(eventListener)
        sprite.runScript(script)
    }


    /**
     * Перезапустить скрипт, спавнящий спрайт на балконе, или остановить его
     */
    private fun updateSpawnScript() {
        // If any condition fails, the timer is left stopped. Otherwise it is stopped and
        // restarted, so every call picks a fresh delay.
        if (!StreetLife.menUpdatesEnabled || balconySprite !== null || !isPlaying()) {
            if (spawnScript.playing) spawnScript.stop()
            return
        }
        if (spawnScript.playing) spawnScript.stop()
        val spawnScript = spawnScript
        spawnScript.delay = RandomUtils.randomInRange(spawnDelayRange).toLong()
        spawnScript.isLoop = true
        spawnScript.start()
    }



    override fun onDispose() {
        // spawnScript exists only after onStart, so reading it before start would throw for an
        // uninitialised lateinit.
        if (!started) return
        spawnScript.listener = null
    }

    override fun matches(key: String): Boolean {
        // The key "r" spawns a figure at once, subject to the same single-figure check.
        if (key == "r") {
            spawnBalconyFromKey()
            return true
        }
        return false
    }

    override fun onStart() {
        spawnScript = SpawnMotionTween()
        spawnScript.setTarget(landscape.scene.dob)
        spawnScript.listener = scriptListener
    }

    override fun onAttachSetup() {
        // Relies on spawnScript having already been created by onStart.
        updateSpawnScript()
    }

    override fun onDetach() {
        // Stops the timer and disposes any current figure, then clears the slot.
        if (spawnScript.playing) spawnScript.stop()
        balconySprite?.dispose()
        balconySprite = null
    }

}
