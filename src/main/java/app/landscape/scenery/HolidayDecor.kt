/*
 * Places three pumpkin actors on the landscape while the context's day reports notable date 1 and
 * the context is visible, and disposes them when either stops being true. refreshHoliday works out
 * the wanted state and acts only when it differs from holidayActive. It runs on attach and on
 * updates whose delta flags all or day. The pumpkins list records everything added, so removeItems
 * can dispose every pumpkin on deactivation or detach.
 */
package app.landscape.scenery

import app.actor.PumpkinActor
import app.random.RandomUtils
import landscape.LandscapeDelta
import landscape2.LandscapePart

class HolidayDecor : LandscapePart() {
    /**
     * Whether the pumpkins are placed right now; it keeps a second set from being added.
     */
    private var holidayActive = false
    private val pumpkins = ArrayList<PumpkinActor>()

    private fun addLights() {
        val landscape = requiredContext.landscape as StationLandscape
        // Throws IllegalStateException before any pumpkin is created if the scene has no
        // projector.
        checkNotNull(landscape.scene.projector)
        val depth = scaleFactor * 790f

        var item = createItem().apply {
            worldZ = depth
            setScreenX(scaleFactor * 283.45f)
            setScreenY(scaleFactor * 1161.35f)
            // Random tilt in degrees converted to radians, e.g. 10° × π/180 ≈ 0.1745.
            rotation = (RandomUtils.randomFloat(-10f, +10f) * Math.PI / 180).toFloat()
            scale = .6f
        }
        addItem(item)

        item = createItem().apply {
            worldZ = depth
            setScreenX(scaleFactor * 712.6f)
            setScreenY(scaleFactor * 1161.35f)
            rotation = (RandomUtils.randomFloat(-10f, +10f) * Math.PI / 180).toFloat()
            scale = .9f
        }
        addItem(item)

        item = createItem().apply {
            worldZ = depth
            setScreenX(scaleFactor * 849.25f)
            setScreenY(scaleFactor * 1135.4f)
            rotation = (RandomUtils.randomFloat(-10f, +10f) * Math.PI / 180).toFloat()
            scale = .8f
        }
        addItem(item)
    }

    /**
     * The pumpkin goes both into the container and into the list, so removeItems can reach it
     * later.
     */
    private fun addItem(item: PumpkinActor) {
        container.addChild(item)
        pumpkins.add(item)
    }

    private fun createItem(): PumpkinActor {
        return PumpkinActor(requiredContext).apply {
            isZOrderUpdateEnabled = true
        }
    }

    private fun removeItems() {
        // Disposes each pumpkin, then clears the list so the next activation starts empty.
        for (i in 0 until pumpkins.size) {
            pumpkins[i].dispose()
        }
        pumpkins.clear()
    }

    private fun refreshHoliday() {
        val context = landscape.context
        val active = context.day.isNotableDate(1) && context.isVisible()
        // Returning when nothing changed stops repeated day updates from stacking pumpkins.
        if (holidayActive == active) return
        holidayActive = active
        if (active) {
            addLights()
        } else {
            removeItems()
        }
    }


    override fun onUpdate(delta: LandscapeDelta) {
        if(!delta.all && !delta.day) {
            return
        }
        refreshHoliday()
    }

    override fun onAttachSetup() {
        refreshHoliday()
    }

    override fun onDetach() {
        // Clearing the flag lets a later attach place the pumpkins again.
        if(holidayActive) {
            holidayActive = false
            removeItems()
        }
    }


}
