package app.landscape.widgets

import app.bird.BirdsNest
import landscape.LandscapeDelta
import landscape2.LandscapePart

/**
 * A flock of birds flying over the landscape at the distance [pseudoZ]: a [BirdsNest] whose birds
 * are drawn with the landscape atlas frames named after [birdType] ("crow", "seagull"). The nest
 * goes into the part's container beside [anchor], shifted by [xOffset] and [yOffset], and its
 * birds take the colour of the air at the flock's distance.
 */
class CrowFlock(pseudoZ: Float, path: String, anchor: String?) : LandscapePart(path, anchor) {
    var birdType = "crow"
        set(value) {
            field = value
            nest?.setBirdType(value)
        }

    var birdName: String
        get() = birdType
        set(value) {
            birdType = value
        }

    @set:JvmName("assignXOffset")
    var xOffset = 0f

    @set:JvmName("assignYOffset")
    var yOffset = 0f

    private var nest: BirdsNest? = null

    init {
        this.pseudoZ = pseudoZ
    }

    fun setXOffset(value: Float) {
        xOffset = value
        nest?.x = value * scaleFactor
    }

    fun setYOffset(value: Float) {
        yOffset = value
        nest?.y = value * scaleFactor
    }

    override fun onAttachSetup() {
        val frames = landscape.getLandscapeAtlas()?.createTextures(birdType) ?: return
        // A landscape without frames for this bird has no flock.
        if (frames.isEmpty()) return
        val nest = BirdsNest(frames, context.soundManager)
        nest.setBirdType(birdType)
        nest.x = xOffset * scaleFactor
        nest.y = yOffset * scaleFactor
        nest.initialize(landscape.getSceneWidth().toFloat(), nest.heightRange * scaleFactor)
        getContainer().addChild(nest)
        this.nest = nest
        updateColors()
        nest.isPlay = isPlaying()
    }

    override fun onDetach() {
        val nest = nest ?: return
        getContainer().removeChild(nest)
        nest.dispose()
        this.nest = null
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light) updateColors()
    }

    private fun updateColors() {
        val nest = nest ?: return
        context.renderLayer(nest.colorTransform, pseudoZ)
        nest.refreshColors()
    }
}
