package app.grandpa

import app.mood.WeatherMood
import app.spine.SpineActor

/**
 * Grandpa tends the garden beds: he walks to each bed, works there (the garden clip when the
 * skeleton has it, else the idle clip) and goes home after the last bed or when it rains.
 */
class GrandpaGardenScene(controller: AnimalActor, actor: SpineActor, private val mood: WeatherMood, startStep: Int = 0) :
    AbstractHomeScene("grandpa_garden", controller, actor, startStep) {
    private val beds = ArrayDeque(listOf(8, 9, 34))

    override fun setState2(state: Int, arg: Int) {
        if (state < STATE_WORK) {
            super.setState2(state, arg)
            return
        }
        setStateValue(state)
        setStateArg(arg)
        if (state == STATE_WORK) {
            val clip = if (spine.state.hasAnimation(WORK_CLIP)) WORK_CLIP else "idle/default"
            playAnimation(0, clip, false)
        }
    }

    override fun update2(dt: Long) {
        super.update2(dt)
        if (state2 == STATE_WORK) simpleStateUpdate(0, dt * 0.001f)
    }

    override fun run() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        if (!isPlacedDirectly(1)) addCmd(501)
        super.run()
    }

    override fun onIdle() {
        val bed = beds.removeFirstOrNull()
        if (bed == null || landscapeView.context.weatherModel.sky.precipitation.isPrecipitation()) {
            walkToPoint(2)
            addCmd(500, 0)
            addCmd(5, 0)
            return
        }
        walkToPoint(bed)
        addCmd(STATE_WORK, bed)
    }

    override fun getStateName(state: Int): String {
        return if (state == STATE_WORK) "GARDEN_WORK" else super.getStateName(state)
    }

    companion object {
        const val STATE_WORK = 2000
        const val WORK_CLIP = "garden/work"
    }
}
