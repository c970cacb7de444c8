/*
 * Shows puffs of smoke for a fire that a LocalTimeMonitor switches on and off at set times of the
 * moment. onStart builds the monitor and the sprite, onAttachSetup adds the sprite and subscribes
 * to monitor changes, and onDetach undoes both. onUpdate refreshes the smoke on full or weather
 * deltas and only its colour on light deltas. Puffs tick only while the fire is on, the part is
 * playing and it is visible. A debug flag can force the fire on.
 */
package app.ambience

import app.core.DebugFlags
import app.scene.WeatherStage
import app.smoke.SmokeSprite
import app.time.LocalTimeEvent
import app.time.LocalTimeMonitor
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.SpriteTree

class FireSmokeActor(pseudoZ: Float) : LandscapePart("smoke") {
    
    private lateinit var smoke: SmokeSprite
    private lateinit var fireMonitor: LocalTimeMonitor
    private var isSmokeVisible = true
    
    companion object {
        /**
         * This is read once when the class loads, so later changes to the debug flag are not seen.
         */
        private val FORCE_ON: Boolean = DebugFlags.bannersEnabled
    }
    
    init {
        this.pseudoZ = pseudoZ
    }
    
    private val monitorListener = object : ObjectEventListener<LocalTimeEvent> {
        override fun onEvent(value: LocalTimeEvent) {
            updatePlayback()
        }
    }
    
    private fun isFireOn(): Boolean {
        return (fireMonitor.currentState == "on") || FORCE_ON
    }
    
    private fun updateSmoke() {
        // An unknown wind counts as 0 and an unknown temperature as 10.
        val wind = context2.windSpeed.let { if (it.isNaN()) 0f else it }
        var temp = context2.momentModel.weather.temperature.value.let { if (it.isNaN()) 10f else it }
        if (DebugFlags.bannersEnabled) {
            temp = 5f
        }
        // The generator scale takes the temperature directly, for example 10 when it is unknown or
        // 5 under the debug flag.
        smoke.generatorScale = temp
        updateColorTransform()
        
        var dirty = false
        // Puffs are rebuilt only when the wind actually changed and the fire is on, so the
        // existing puffs drift with the new wind.
        if (smoke.targetWind != wind) {
            smoke.setWindSpeed(wind)
            dirty = true
        }
        if (isFireOn() && dirty) {
            smoke.clearPuffs()
            smoke.populate()
        }
        updatePlayback()
    }
    
    private fun updateColorTransform() {
        // In the winter season the colour follows the snow layer, and otherwise the ground layer,
        // at this part's pseudoZ.
        val layer = if ("winter" == context2.day.seasonId) "snow" else "ground"
        val transform = smoke.requestColorTransform()
        context2.renderLayer(transform, pseudoZ, layer)
        smoke.applyColorTransform()
    }
    
    private fun updatePlayback() {
        val playing = isFireOn() && isPlaying() && isSmokeVisible
        // This does nothing when the ticking state already matches. Otherwise it clears the puffs
        // and refills them only when starting.
        if (smoke.isTicking == playing) return
        smoke.clearPuffs()
        if (playing) {
            smoke.populate()
        }
        smoke.setPlay(playing)
    }
    
    override fun onDispose() {
        // The monitor and the sprite are lateinit and created only in onStart, so they are
        // disposed only when the part has started.
        if (started) {
            fireMonitor.dispose()
            smoke.dispose()
        }
    }
    
    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.weather) {
            updateSmoke()
        } else if (delta.light) {
            updateColorTransform()
        }
    }
    
    override fun onVisibleChanged(value: Boolean) {
        isSmokeVisible = value
        // Play is set from visibility and the fire alone, without clearing puffs or checking
        // isPlaying.
        smoke.setPlay(value && isFireOn())
    }
    
    override fun onStart() {
        fireMonitor = LocalTimeMonitor()
        // The fire is on from 7 to 10, from 14 to 16.083 and from 19 to 20 on the monitor's time
        // scale.
        fireMonitor.setEvents(mutableListOf(
            LocalTimeEvent(7f, "on"),
            LocalTimeEvent(10f, "off"),
            LocalTimeEvent(14f, "on"),
            LocalTimeEvent(16.083f, "off"),
            LocalTimeEvent(19f, "on"),
            LocalTimeEvent(20f, "off")
        ))
        fireMonitor.setMoment(context2.momentModel.moment)
        
        val stage = WeatherStage.instance
        // Throws ClassCastException if the shared landscape sprite tree is not a SpriteTree.
        val tree = stage.sceneState.landscapeShareTask.spriteTree as SpriteTree
        smoke = SmokeSprite(tree.getTextures("Puff2")).also {
            val scale = scaleFactor
            it.scaleX = scale
            it.scaleY = scale
        }
    }
    
    override fun onAttachSetup() {
        container.addChild(smoke)
        fireMonitor.stateChangedEvent.addEventListener(monitorListener)
        updateSmoke()
        smoke.setPlay(isPlaying() && isFireOn())
    }
    
    override fun onDetach() {
        container.removeChild(smoke)
        fireMonitor.stateChangedEvent.removeEventListener(monitorListener)
    }
}
