/*
 * Animates one group of a pine tree. The "block_mc" child, or the whole group when it is absent,
 * becomes one node, and every other child except "p_mc" becomes a branch node, each with a random
 * starting phase. setWind turns wind speed into amplitudes and phase speeds, and sway advances
 * each phase and rotates each node by sin(phase) times its amplitude. render tints all nodes with
 * the light layer and, in winter, a snow layer. update re-reads wind on full or weather deltas and
 * only re-renders on light deltas.
 */
package landscape5

import app.core.DebugFlags
import math.MathUtil
import color.ColorTransform
import landscape.LandscapeContext
import landscape.LandscapeDelta
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiStage
import random.RandomSource
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

class TreeGroup(private val landscapeContext : LandscapeContext, groupMc : DisplayObjectContainer, private var scale: Float) {
    private var speed = 1.0f
    private var amplitude = 0.0f
    private var amplitudeC = 0.0f
    private var speedC = 1.0f
    private var wind = 0.0f
    private val transform = ColorTransform.create()
    private val children = ArrayList<SwayNode>()
    private val blockNode: SwayNode

    init {
        val branches = ArrayList<DisplayObject>()
        val blockMc = groupMc.getChildByNameOrNull("block_mc")
        val childCount = groupMc.children.size
        for (i in 0 until childCount) {
            val leafMc = groupMc.getChildAt(i)
            if (leafMc !== blockMc && leafMc.name != "p_mc") {
                branches.add(leafMc)
            }
        }
        val branchCount = branches.size
        for (i2 in 0 until branchCount) {
            val branchMc = branches[i2]
            val children = this.children
            val leaf = SwayNode(branchMc)
            // A random phase in [0, 2π) keeps branches from swinging in step.
            leaf.angle = (RandomSource.nextDouble() * PI * 2.0f).toFloat()
            children.add(leaf)
        }
        val mc = blockMc as DisplayObjectContainer? ?: groupMc
        blockNode = SwayNode(mc)
        blockNode.angle = (RandomSource.nextDouble() * PI * 2.0f).toFloat()
        refresh()
    }

    fun pause() {
    }

    fun update(delta: LandscapeDelta) {
        if (!delta.all && !delta.weather) {
            if (delta.light) {
                render()
                return
            }
            return
        }
        refresh()
    }

    fun setWind(newWind: Float) {
        // Unchanged wind skips recomputing amplitudes and speeds.
        if (this.wind == newWind) {
            return
        }
        this.wind = newWind
        val absWind = abs(newWind)
        var resAmp = 0.0f
        // Below a wind of 5 the block does not swing at all; for example, a wind of 7.5 maps to 1
        // degree, which is about 0.01745 rad times scale.
        if (absWind >= 5.0f) {
            resAmp = MathUtil.map(absWind, 5.0f, 10.0f, 0.0f, 2.0f)
        }
        this.amplitude = (resAmp * PI / 180 * scale).toFloat()
        // Branches always swing up to 5 degrees times scale, whatever the wind.
        this.amplitudeC = (5.0f * PI / 180 * scale).toFloat()
        // These are degrees of phase per tick per unit of wind; a wind of 10 gives 0.75 for the
        // block and 1.5 for branches, before scale.
        this.speed = MathUtil.map(absWind, 5.0f, 10.0f, 0.5f, 0.75f) * scale
        this.speedC = MathUtil.map(absWind, 5.0f, 10.0f, 1.0f, 1.5f) * scale
    }

    fun sway() {
        // With wind 10, DebugFlags.scale 1 and speed 0.75, the block phase advances 7.5 degrees
        // per tick.
        val windAmp = abs(wind) / DebugFlags.scale
        this.blockNode.angle = (this.blockNode.angle + this.speed * windAmp * PI / 180.0).toFloat()
        this.blockNode.rotate((sin(this.blockNode.angle.toDouble()) * this.amplitude).toFloat())
        val step = (windAmp * this.speedC * PI / 180.0).toFloat()
        val n = children.size
        for (i in 0 until n) {
            val node = children[i]
            node.angle += step
            node.rotate((sin(node.angle.toDouble()) * this.amplitudeC).toFloat())
        }
    }

    private fun refresh() {
        setWind(landscapeContext.windSpeed)
        render()
    }

    private fun render() {
        // The light transform is a shared stage scratch buffer, refilled on every render; the snow
        // transform is only refilled in winter, so in other seasons snow keeps its last value.
        val lightTransform = PixiStage.current().scratchVectorA
        landscapeContext.renderLayer(lightTransform, 400f)
        if (landscapeContext.day.seasonId == "winter") {
            landscapeContext.renderLayer(transform, 400f, "snow")
        }

        blockNode.applyTransforms(lightTransform, transform)
        val n: Int = children.size
        for (i in 0 until n) {
            val node: SwayNode = children[i]
            node.applyTransforms(lightTransform, transform)
        }
    }
}
