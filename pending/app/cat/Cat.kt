package app.cat

import app.core.Log2
import app.core.Size
import app.flags.AppBuildInfo
import app.street.creature.ColorScheme
import app.street.creature.CreatureContext
import app.walk.Creature
import rs.lib.mp.pixi.PixiEvent

class Cat(context: CreatureContext) : ColorScheme(context) {
    init {
        // The name takes the shared count before it is bumped, so each creature built in turn gets
        // a different suffix.
        name = "cat-" + Creature.creatureCount
        Creature.creatureCount++

        val factory = context.armatureFactoryCollection.getFactory("cat")
        val cat = CatBody(this, factory)
        attachBody(cat)
        sounds = arrayOf("cat-01")
    }

    val body2: CatBody
        get() = body as CatBody

    private var minStepLength = 0f
    private var maxStepLength = 0f

    /** The shortest and longest step the spawner allows, in world units. */
    fun setMinStepLength(value: Float) {
        minStepLength = value
    }

    fun setMaxStepLength(value: Float) {
        maxStepLength = value
    }

    fun randomizeColor() {
        body2.chooseRandomPalette()
    }

    override fun doAdded() {
        super.doAdded()
        // The size is 10 density units on each side, so a density of 2 gives 20 by 20.
        setSize(AppBuildInfo.density * 10, AppBuildInfo.density * 10)
    }

    override fun doTap(e: PixiEvent) {
        playSound()

        // Only a CatBrowseScript reacts to taps; any other script just logs.
        val browseScript = script as? CatBrowseScript
        if (browseScript == null) {
            Log2.logSevere("Cat.onMouseDown() Not a browse script")
        } else {
            browseScript.onTapped()
        }
    }

    override fun tick(deltaTime: Long) {
        if (this.isDisposed) return

        // An inactive body skips its own tick, but the creature tick still runs.
        if (body.isEnabled) {
            body.update(deltaTime)
        }

        super.tick(deltaTime)
    }

    companion object {
        @JvmField
        val speedRange = Size(0.02f, 0.12f)
    }
}
