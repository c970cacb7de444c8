package app.landscape.widgets

import landscape.LandscapeContext
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.Task2

/**
 * Foreground grass (burdocks and the like) drawn over the whole landscape along the bottom of the
 * view. Its clumps come from the sprite tree at [texturePath]; they are laid side by side from
 * leftX to rightX (scene units; rightX defaults to the scene's width), lifted yOffset units from
 * the bottom, scaled by scale3, and tinted as the ground at the layer's depth.
 */
class GrassLayer(name: String) : LandscapePart(null as String?) {
    var texturePath: String? = null

    private var yOffset = 0f
    private var leftX = 0f
    private var rightX = Float.NaN
    private var clumpScale = 1f
    private var partContext: LandscapeContext? = null
    private var row: DisplayObjectContainer? = null

    init {
        this.name = name
    }

    /** A wind speed that the layer's sway takes instead of the weather's; NaN when none is set. */
    var windOverride = Float.NaN
        private set

    fun setWindOverride(value: Float) {
        windOverride = value
    }

    fun setYOffset(value: Float) {
        yOffset = value
        layout()
    }

    fun setLeftX(value: Float) {
        leftX = value
        layout()
    }

    fun setRightX(value: Float) {
        rightX = value
        layout()
    }

    fun setScale3(value: Float) {
        clumpScale = value
        layout()
    }

    /** A context for the layer in place of the landscape's; null for the landscape's. */
    fun setPartContext(value: LandscapeContext?) {
        partContext = value
        if (value != null) context = value
    }

    override fun createPreloadTask(): Task2? {
        val path = texturePath ?: return null
        return SpriteTreeDiskLoadTask(getRenderer2(), path, 4)
    }

    override fun onAttachSetup() {
        val tree = (getPreloadTask() as? SpriteTreeLoadTask)?.spriteTree ?: return
        val row = tree.getRoot()
        row.name = name
        getContainer().addChild(row)
        this.row = row
        layout()
        updateColor()
    }

    override fun onDetach() {
        val row = row ?: return
        row.parent?.removeChild(row)
        this.row = null
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light) updateColor()
    }

    private fun layout() {
        val row = row ?: return
        val clumps = row.getChildren()
        if (clumps.isEmpty()) return
        val scale = scaleFactor
        val right = if (rightX.isNaN()) landscape.getSceneWidth() / scale else rightX
        // Clumps are spread evenly, the first at leftX and the last at rightX.
        val step = if (clumps.size > 1) (right - leftX) / (clumps.size - 1) else 0f
        val y = requireContext().getFullHeight() - yOffset * scale
        for (i in clumps.indices) {
            val clump = clumps[i]
            clump.x = (leftX + step * i) * scale
            clump.y = y
            clump.scaleX = clumpScale
            clump.scaleY = clumpScale
        }
    }

    private fun updateColor() {
        val row = row ?: return
        val depth = getPseudoZ()
        applyTint(row, if (depth.isNaN()) getScale() else depth, "ground")
    }
}
