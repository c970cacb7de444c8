package scenery

import app.scene.WeatherStage
import app.smoke.SmokeSprite
import app.time.LocalTimeEvent
import app.time.LocalTimeMonitor
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.SpriteTree

class SmokeScene : LandscapePart("smoke_mc") {

    private var immediate: Boolean = false
    private lateinit var fireMonitor: LocalTimeMonitor
    private lateinit var smoke: SmokeSprite

    private val fireListener = object : ObjectEventListener<LocalTimeEvent> {
        override fun onEvent(value: LocalTimeEvent) {
            // At night, state changes use start and stop directly instead of adding or clearing
            // puffs.
            immediate = context.weather.isDark
            updatePlayState()
        }
    }

    init {
        setScale4(smokeHeight)
    }

    override fun onDispose() {
        // fireMonitor and smoke are lateinit fields set in onStart, so touching them earlier would
        // throw.
        if (!started) return

        fireMonitor.dispose()
        smoke.dispose()
    }

    private fun updateSmokeScale() {
        var speed = context.windSpeed
        // A NaN wind is treated as calm.
        if (speed.isNaN()) speed = 0f

        // Existing puffs are rebuilt only while ticking, so visible smoke matches the new wind.
        if (smoke.targetWind != speed) {
            smoke.setWindSpeed(speed)
            if (smoke.isTicking) {
                smoke.clearPuffs()
                smoke.populate()
            }
        }

        updatePlayState()

        updateColor()
    }

    private fun updateColor() {
        val t: FloatArray = smoke.requestColorTransform()
        context.renderLayer(t, smokeHeight)
        smoke.applyColorTransform()
    }

    private fun updatePlayState() {
        val playState = isPlaying() && fireMonitor.currentState == "ok"
        // Nothing to do when already in the requested state.
        if (smoke.isTicking == playState) return

        if (immediate) {
            if (playState) smoke.start() else smoke.stop()
        } else {
            if (playState) smoke.populate() else smoke.clearPuffs()
            smoke.setPlay(playState)
        }
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.weather) {
            // A weather update switches back to the populate and clear path.
            immediate = false;
            updateSmokeScale()
        } else if (delta.light) {
            updateColor();
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        updatePlayState()
    }

    override fun onStart() {
        fireMonitor = LocalTimeMonitor()
        // Smoke plays only in the "ok" windows: 0.5–3, 6–7, 8–13, 14–20, and from 21 onward.
        var dataFire = ArrayList<LocalTimeEvent>()
        dataFire.add(LocalTimeEvent(0.5f, "ok"))
        dataFire.add(LocalTimeEvent(3f, ""))
        dataFire.add(LocalTimeEvent(6f, "ok"))
        dataFire.add(LocalTimeEvent(7f, ""))
        dataFire.add(LocalTimeEvent(8f, "ok"))
        dataFire.add(LocalTimeEvent(13f, ""))
        dataFire.add(LocalTimeEvent(14f, "ok"))
        dataFire.add(LocalTimeEvent(20f, ""))
        dataFire.add(LocalTimeEvent(21f, "ok"))
        fireMonitor.setEvents(dataFire)
        fireMonitor.setMoment(context.momentModel.moment)

        // Throws IllegalStateException if the sprite tree is not loaded.
        val spriteTree: SpriteTree = checkNotNull(WeatherStage.instance.sceneState.landscapeShareTask.spriteTree)
        val scale = scaleFactor
        var p = SmokeSprite(spriteTree.getTextures("Puff2"))
        p.x = 935 * scaleFactor
        p.y = 35 * scaleFactor
        p.scaleX = 0.75f * scale
        p.scaleY = 0.75f * scale
        p.generatorScale = 0f
        smoke = p
    }

    override fun onAttachSetup() {
        val p = smoke
        container.addChild(p)

        // This listener is removed in onDetach; the two calls must stay paired.
        fireMonitor.stateChangedEvent.addListener(fireListener)

        updateSmokeScale()
    }

    override fun onDetach() {
        val p = smoke
        container.removeChild(p)

        fireMonitor.stateChangedEvent.removeListener(fireListener)
    }


    companion object {
        private var smokeHeight = 7000f
    }
}
