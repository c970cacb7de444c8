/*
 * Shows either the lit or the unlit light sprites of a landscape container, depending on the
 * weather, and tints whichever is visible. The call to attach must come first, because it looks up
 * the three named children and then subscribes the listener to the context's change event. Each
 * event reads the light state again and swaps visibility. It then passes a colour transform
 * through renderLayer with the "light" layer and this scale before applying it. The call to detach
 * unsubscribes the listener.
 */
package landscape3

import landscape.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class LandscapeLights(private val landscapeContext: LandscapeContext, private val scale: Float) {
    /**
     * Set by attach; reading any of these lateinit fields before attach throws.
     */
    lateinit var container: DisplayObjectContainer
    private lateinit var on: DisplayObject
    private lateinit var off: DisplayObject
    private lateinit var glow: DisplayObject

    // Shows either the lit or the unlit sprites and tints the visible ones for the current light
    private val listener =  object: ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // Nothing is cached, so the state is read fresh on every change event.
            val isOn = this@LandscapeLights.landscapeContext.weather.isLightOn()
            on.isVisible = isOn
            glow.isVisible = isOn
            off.isVisible = isOn == false
            if (isOn) {
                // One transform, filled by renderLayer, is applied to both on and glow, so the lit
                // sprite and its glow get the same tint.
                var cf = on.requestColorTransform()
                landscapeContext.renderLayer(cf, scale, "light")
                on.setColorTransform(cf)
                on.applyColorTransform()
                glow.setColorTransform(cf)
                glow.applyColorTransform()
            }
            else
            {
                var cf = off.requestColorTransform()
                landscapeContext.renderLayer(cf, scale, "light")
                off.setColorTransform(cf)
                off.applyColorTransform()
            }
        }

    }
    /**
     * The children are looked up before subscribing, so the listener never sees unset sprites.
     * Visibility stays unchanged until the first change event fires.
     */
    fun attach(container: DisplayObjectContainer) {
        this.container = container
        on = container.getChildByName("light_on")
        off = container.getChildByName("light_off")
        glow = container.getChildByName("glow")
        landscapeContext.changeEvent.add(this.listener)
    }
    /**
     * Only unsubscribes; the container and sprite references stay set.
     */
    fun detach() {
        landscapeContext.changeEvent.remove(this.listener)
    }
}
