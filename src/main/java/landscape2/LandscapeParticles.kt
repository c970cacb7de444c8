/*
 * Tracks particle display objects added to the landscape and keeps at most 50 fully visible. Older
 * ones move to a pending list that a ticker listener fades each frame, detaching them and their
 * emptied containers. Containers are tinted with the landscape light colour when first seen and
 * again on every lighting change. The ticker listener is attached only while particles are
 * pending. The `active` flag keeps it from being added twice.
 */
package landscape2

import color.ColorTransform
import app.core.Log2
import landscape.LandscapeDelta
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class LandscapeParticles(private val landscapeView: LandscapeView3) {
    private var active = false
    /**
     * Once `recentParticles` grows past this, the oldest particle starts fading.
     */
    private val maxCount = 50
    /**
     * Alpha lost per millisecond of ticker time: at a 16 ms frame a particle loses 0.016 per tick,
     * so from alpha 1 it is removed on the 63rd tick.
     */
    val particleSpeed = 0.001f
    private val colorTransform = ColorTransform.create()
    /**
     * Oldest first; index 0 is the next to fade.
     */
    private val recentParticles: MutableList<DisplayObject> = ArrayList()
    /**
     * Parents of tracked particles, kept without duplicates; these, not the particles, receive the
     * colour transform.
     */
    private val particleContainers: MutableList<DisplayObjectContainer> = ArrayList()
    private val pendingParticles: MutableList<DisplayObject> = ArrayList()
    private val colorListener: ObjectEventListener<DataEvent> = object : ObjectEventListener<DataEvent> {
        override fun onEvent(value: DataEvent) {
            val d = value.data as LandscapeDelta
            // Only full or light changes alter colour, so other deltas are ignored.
            if (d.all || d.light) {
                applyColorToAll()
            }
        }
    }

    // Fades out particles pushed beyond the limit and removes them once fully transparent.
    private val fadeListener: ObjectEventListener<Long> = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            val ticker = landscapeView.context.renderer.ticker
            val speed = particleSpeed * ticker.deltaMs
            var i = 0
            var count = pendingParticles.size
            // After a removal, `i` and `count` both drop so that the element shifted into slot `i`
            // is visited next.
            while (i < count) {
                val p = pendingParticles[i]
                var alpha = p.alpha - speed
                if (alpha <= 0.0f) {
                    pendingParticles.removeAt(i)
                    val container = p.parent
                    if (container != null) {
                        container.removeChild(p)
                        // A particle container left with no children is detached from its own
                        // parent and dropped from `particleContainers`.
                        if (container.children.size == 0 && container.name === "particleContainer") {
                            val index = particleContainers.indexOf(container)
                            if (index == -1) {
                                Log2.log("container not found")
                            }
                            checkNotNull(container.parent).removeChild(container)
                            particleContainers.removeAt(index)
                        }
                    }
                    i--
                    count--
                    alpha = 0.0f
                }
                // For a removed particle this sets alpha 0 on the now-detached object.
                p.alpha = alpha
                i++
            }
            // Unsubscribes once nothing is left to fade, so the listener costs nothing while idle.
            if (pendingParticles.size == 0) {
                landscapeView.context.renderer.ticker.onTick.remove(this)
                active = false
            }
        }
    }

    init {
        landscapeView.context.changeEvent.add(colorListener)
    }

    private fun applyColorTransform(p: DisplayObject) {
        // Depth relative to the projector scale selects the layer colour. The single shared
        // `colorTransform` is filled by `renderLayer` and then set on the object.
        val zRelative = p.pseudoZ / landscapeView.projector.scale
        landscapeView.context.renderLayer(colorTransform, zRelative)
        p.setColorTransform(colorTransform)
    }

    private fun applyColorToAll() {
        var index = 0
        val size = particleContainers.size
        while (index < size) {
            val container = particleContainers[index]
            applyColorTransform(container)
            index++
        }
    }

    /**
     * `dob` must already have a parent, or `checkNotNull` throws. Adding the 51st particle moves
     * the first one added into the fade list.
     */
    fun addParticle(dob: DisplayObject) {
        recentParticles.add(dob)
        val container = checkNotNull(dob.parent)
        if (particleContainers.indexOf(container) == -1) {
            this.particleContainers.add(container)
            this.applyColorTransform(container)
        }
        if (recentParticles.size > maxCount) {
            val removedParticle = recentParticles.removeAt(0)
            pendingParticles.add(removedParticle)
            if (!this.active) {
                landscapeView.context.renderer.ticker.onTick.add(this.fadeListener)
                this.active = true
            }
        }
    }

    /**
     * Detaches every recent and pending particle at once, with no fading. Particles without a
     * parent are only logged.
     */
    fun clearParticles() {
        val count = recentParticles.size
        for (index in 0 until count) {
            val p = recentParticles[index]
            val container = p.parent
            if (container != null) {
                container.removeChild(p)
                Log2.log("particle, removed, p=" + p.name)
            } else {
                Log2.log("particle, no parent, p=" + p.name)
            }
        }
        recentParticles.clear()
        for (p in pendingParticles) {
            val container = p.parent
            if (container != null) {
                container.removeChild(p)
            }
        }
        pendingParticles.clear()
    }

    /**
     * Unsubscribes both listeners before clearing, so no fade tick runs on the cleared lists.
     */
    fun dispose() {
        landscapeView.context.changeEvent.remove(colorListener)
        if (this.active) {
            landscapeView.context.renderer.ticker.onTick.remove(fadeListener)
            this.active = false
        }
        clearParticles()
    }

    companion object {
    }
}
