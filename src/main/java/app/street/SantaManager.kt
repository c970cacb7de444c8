/*
 * Keeps up to two festive characters walking the streets while enabled. setEnabled picks the roles
 * from whether the location is CIS, spawns character 0 at once and, when an alternative role
 * exists, schedules character 1 on a timer with a random delay. Characters are created on demand
 * and run an exit script from a random street entrance. When one exits, slot 0 replays, and slot 1
 * is disposed, cleared and rescheduled. dispose tears down both slots and the timer.
 */
package app.street

import app.core.Log2
import app.core.Size
import app.core.DebugFlags
import app.random.RandomUtils
import text.CharClass
import app.time.Timer
import app.street.creature.CreatureExitController
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import app.man.script.PersonModel
import app.gifts.MorozCreature

class SantaManager(private val host: ManSpawner) {
    private var enabled = false
    /**
     * Slot 0 holds the first character and slot 1 the second; null marks an empty slot.
     */
    private val characters = arrayOfNulls<MorozCreature>(2)

    private var role: String? = null
    private var altRole: String? = null

    private val timer: Timer = Timer(1000, 1)

    private val tickListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onTick(event as Timer)
        }
        fun onTick(event: Timer) {
            // Each tick spawns or replays the second character.
            spawnCharacter(1)
        }
    }
    private val exitListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onExit(event as ActorEvent)
        }

        private fun onExit(e: ActorEvent) {
            val actor = e.actor
            val mc = actor as MorozCreature
            // Identity lookup decides which slot exited; a creature that is in neither slot is
            // logged and ignored.
            val index = characters.indexOf(mc)
            if (index == -1) {
                Log2.log("moroz not found in array")
                return
            }
            mc.setStop(null)
            // the first character starts over while the manager is enabled
            if (enabled && index == 0) {
                playScene(mc)
                return
            }
            // The listener is removed before dispose so the discarded creature no longer reports
            // exits here.
            mc.onExit.removeEventListener(this)
            mc.dispose()
            if (characters[index] == null) {
                Log2.log("moroz man is not found")
            }
            characters[index] = null
            // Only slot 1 reschedules, and only while enabled.
            if (enabled && index == 1) {
                scheduleSpawn()
            }
        }

    }
    init {
        timer.event.addEventListener(tickListener)
    }

    private fun playScene(man: MorozCreature) {
        var street = host.randomiseStreet()
        if (DebugFlags.isDebug) {
            // In debug mode the street is fixed to the first entry of manStreetIndices.
            street = host.streetLife.streets[host.streetLife.manStreetIndices[0]]
        }
        val p = host.randomiseStreetEntrance(street)
        man.setStop(p)
        val script = CreatureExitController(man, street)
        man.runScript(script)
    }

    private fun scheduleSpawn() {
        timer.reset()
        timer.delay = RandomUtils.randomInRange(spawnDelay).toLong()
        timer.start()
    }

    fun createCharacter(index: Int): MorozCreature {
        var roleWord = "moroz"
        val man = host.manFactory.createFromName(roleWord) as MorozCreature
        // The creature survives its exit, so exitListener decides whether to replay or dispose it.
        man.toDisposeOnExit = false
        val isMoroz = role == roleWord
        val isFirstCharacter = index == 0
        // With role "moroz", index 0 gets MOROZ and index 1 CLAUS; with role "claus", index 0 gets
        // CLAUS and index 1 MOROZ.
        if (isMoroz == isFirstCharacter) {
            man.slotIndex = PersonModel.MOROZ
        } else {
            man.slotIndex = PersonModel.CLAUS
            roleWord = "claus"
        }
        val list = ArrayList<String>()
        // Builds three sound names: roleWord, a dash, and CharClass.toLetter of 1, 2 and 3.
        for (i in 0..2) {
            list.add("$roleWord-${CharClass.toLetter(i + 1)}")
        }
        man.sounds = list.toTypedArray()
        man.emitter.landscapeParticles = host.streetLife.landscapeParticles
        man.resetMovement()
        man.onExit.addEventListener(exitListener)
        return man
    }

    fun dispose() {
        var moroz: MorozCreature?
        moroz = characters[0]
        if (moroz != null) {
            // Each slot has its stop cleared and listener removed first, and dispose is skipped
            // for a creature already disposed.
            moroz.setStop(null)
            moroz.onExit.removeEventListener(exitListener)
            if (!moroz.isDisposed)
                moroz.dispose()
            characters[0] = null
        }
        moroz = characters[1]
        if (moroz != null) {
            moroz.setStop(null)
            moroz.onExit.removeEventListener(exitListener)
            if (!moroz.isDisposed)
                moroz.dispose()
            characters[1] = null
        }
        // With the tick listener removed, a pending tick can no longer spawn after teardown.
        timer.event.removeEventListener(tickListener)
        if (timer.isRunning)
            timer.stop()
    }

    fun setEnabled(value:Boolean) {
        if (enabled == value) return
        enabled = value
        // Disabling only stops the timer; live characters finish their walk, and onExit then
        // disposes them because enabled is false.
        if (!value) {
            if (timer.isRunning)
                timer.stop()
            return
        }
        val info = host.streetLife.context.getLocation().requireInfo()
        // Outside CIS locations the role is "claus", and setEnabled schedules no second character.
        role = "claus"
        if (info.isCis) {
            role = "moroz"
            altRole = "claus"
        }
        spawnCharacter(0)
        // The second slot is scheduled only when an alternative role exists and the slot is empty.
        if (altRole != null && characters[1] == null) {
            scheduleSpawn()
        }
    }

    fun spawnCharacter(index: Int) {
        // Reuses the creature already in the slot, or creates and stores one, then starts its
        // walk.
        var mc: MorozCreature? = characters[index]
        if (mc == null) {
            mc = createCharacter(index)
            characters[index] = mc
        }
        playScene(mc)
    }

    companion object {
        private val spawnDelay: Size = Size(5000.0f, 300000.0f)
    }


}
