/*
 * Ties an actor's play flag to its landscape context. When the actor is added to the stage, it
 * computes the play state, subscribes to the context's light-change event and takes the renderer's
 * frame timer as its ticker. Removal from the stage undoes these steps. The actor plays only while
 * the context is busy and no play simulation is set.
 */
package yo.lib.mp.gl.landscape.actor

import landscape.LandscapeContext
import landscape2.Landscape
import landscape2.LandscapeView3
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.MomentWeather

/**
 * Actor placed in a landscape view; it follows the play state and the ticker of the landscape context.
 */
open class LandscapeActor(
    var landscapeView: LandscapeView3,
    displayObject: DisplayObject
) : Actor(displayObject) {
    private var isInsideStageAdded = false
    /**
     * Events that arrive after disposal are ignored. Any other light change re-evaluates the play
     * state.
     */
    private val onStagePlayChange = ObjectEventListener<Any?> {
        if (isDisposed) return@ObjectEventListener
        handleStagePlayChange()
    }

    init {
        // The projector stays null when the view has none.
        projector = if (landscapeView.hasProjector()) landscapeView.projector else null
    }

    private fun handleStagePlayChange() {
        updatePlayState()
    }

    private fun updatePlayState() {
        isPlay = landscapeView.context2.isBusy() && !isPlaySimulation
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updatePlayState()
        val context = landscapeView.context2
        context.getLightChangeEvent().add(onStagePlayChange)
        ticker = context.renderer.frameTimer
    }

    override fun doStageRemoved() {
        // Play is cleared before unsubscribing, and the base class runs last, in the reverse order
        // of doStageAdded.
        isPlay = false
        val context = landscapeView.context2
        context.getLightChangeEvent().remove(onStagePlayChange)
        ticker = null
        super.doStageRemoved()
    }

    val context: LandscapeContext
        get() = landscapeView.context2

    override fun getDistanceMeters(): Float {
        if (super.getDistanceMeters().isNaN()) {
            // When the base class has no distance, worldZ is divided by the projector's scale
            // factor. For example, worldZ 200 with scale factor 2 gives 100 meters.
            return worldZ / landscapeView.projector.scaleFactor
        }
        return super.getDistanceMeters()
    }

    val landscape: Landscape
        get() = landscapeView.landscape

    /**
     * Scale factor of the landscape view.
     */
    val landscapeVectorScale: Float
        get() = landscapeView.scaleFactor

    open val weather: MomentWeather
        get() = landscapeView.context2.weatherModel

    override var isPlaySimulation: Boolean
        get() = super.isPlaySimulation
        set(value) {
            // Changing the simulation flag re-evaluates play at once, so setting it to true stops
            // play even while the context is busy.
            super.isPlaySimulation = value
            updatePlayState()
        }

}
