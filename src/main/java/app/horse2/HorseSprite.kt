/*
 * An actor for a horse whose content is a TrackStack of named texture animations, starting on the
 * head_down track. The companion builds those animations from an atlas: role 0 uses the half-scale
 * clip list, role 1 the quarter-scale one. Frames are looked up by clip name and index, and pivots
 * are set per role. headDown and direction choose which stop clip createStopAction selects on the
 * stack, and the stack is disposed before the actor's children.
 */
package app.horse2

import app.ui3.MovieClipVectorSource
import app.ui3.TrackScript
import app.ui3.TrackStack
import text.CharClass
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.AtlasRegionMap
import rs.lib.mp.pixi.DensityUtils
import rs.lib.mp.pixi.TextureAnimation
import rs.lib.mp.pixi.TextureRegion

class HorseSprite(val role: Int, clips: Array<TextureAnimation>) : Actor(buildTrackStack(clips)) {
    @JvmField
    var headDown = false
    /**
     * In createStopAction, 1 selects the left clips and any other value selects the right ones.
     */
    override var direction = 0
    /** Which half of the walk cycle the legs are in: 0 standing, then 1 and 2 in turn per step. */
    var stepPhase = 0
    /** Size of the horse on screen against its drawings: its body is 50 * sizeScale wide. */
    var sizeScale = 1f
    /**
     * True while the horse's part puts it on a spot of its own choosing (WalkingHorsePart
     * placeAtEntrance) rather than letting it walk in from outside its area.
     */
    var isPlacing = false

    val trackStack: TrackStack
        get() = content as TrackStack

    override fun doBeforeChildrenDispose() {
        this.trackStack.dispose()
    }

    /**
     * This selects the track on the stack, so calling it changes the current track. For example,
     * headDown true and direction 1 give stop_walk_head_down_left.
     */
    fun createStopAction(): TrackScript {
        val name = if (this.headDown) {
            if (this.direction == 1) "stop_walk_head_down_left" else "stop_walk_head_down_right"
        } else {
            if (this.direction == 1) "stop_walk_left" else "stop_walk_right"
        }
        val track = this.trackStack.selectTrackByName(name)
        return TrackScript(track)
    }

    class ClipSpec(val name: String, val frameCount: Int)

    companion object {
        /**
         * Frame counts must match the atlas regions exactly, because a missing frame makes
         * createTrackClips throw.
         */
        private val halfScaleClips = arrayOf(
            ClipSpec("graze_left", 81),
            ClipSpec("graze_right", 81),
            ClipSpec("head_down", 21),
            ClipSpec("start_walk_head_down_left", 25),
            ClipSpec("start_walk_head_down_right", 24),
            ClipSpec("stop_walk_head_down_left", 25),
            ClipSpec("stop_walk_head_down_right", 25),
            ClipSpec("start_walk_left", 16),
            ClipSpec("start_walk_right", 16),
            ClipSpec("stop_walk_left", 16),
            ClipSpec("stop_walk_right", 15),
            ClipSpec("turn", 161),
            ClipSpec("walk", 33),
            ClipSpec("walk_head_down", 81)
        )
        private val quarterScaleClips = arrayOf(
            ClipSpec("graze_left", 51),
            ClipSpec("graze_right", 51),
            ClipSpec("head_down", 21),
            ClipSpec("start_walk_head_down_left", 31),
            ClipSpec("start_walk_head_down_right", 31),
            ClipSpec("stop_walk_head_down_left", 31),
            ClipSpec("stop_walk_head_down_right", 31),
            ClipSpec("start_walk_left", 15),
            ClipSpec("start_walk_right", 15),
            ClipSpec("stop_walk_left", 29),
            ClipSpec("stop_walk_right", 29),
            ClipSpec("turn", 283),
            ClipSpec("walk", 49),
            ClipSpec("walk_head_down", 101)
        )

        private fun buildTrackStack(clips: Array<TextureAnimation>): TrackStack {
            val stack = TrackStack(clips)
            stack.name = "horse_track_stack"
            stack.selectTrackByName("head_down")
            return stack
        }

        /**
         * A null atlas returns null, and any role other than 0 or 1 throws IllegalStateException.
         */
        fun createTrackClips(role: Int, atlas: AtlasRegionMap?): MovieClipVectorSource? {
            if (atlas == null) {
                return null
            }

            val animations = mutableListOf<TextureAnimation>()

            for (spec in when (role) {
                0 -> getRoleZeroSpecs()
                1 -> getRoleOneSpecs()
                else -> throw IllegalStateException("Unexpected role=$role")
            }) {
                val frames = mutableListOf<TextureRegion>()
                for (frame in 0 until spec.frameCount) {
                    // Each frame name is the clip name, an underscore and the frame index passed
                    // through CharClass.padTwoDigits.
                    val name = spec.name + "_" + CharClass.padTwoDigits(frame)
                    val region = atlas.getRegion(name)
                        ?: throw IllegalStateException("Required value was null.".toString())
                    frames.add(region)
                }

                val regions = frames.toTypedArray()
                val textureAnimation = TextureAnimation(regions)
                textureAnimation.name = spec.name

                // Pivot offsets are given for density 1 and scaled to the texture's density
                val textureDensity = regions[0].texture.filter
                val densityFactor = if (textureDensity != -1) {
                    DensityUtils.INSTANCE.getDensityScale(textureDensity) / DensityUtils.INSTANCE.getDensityScale(1)
                } else 1f

                // At a density factor of 1, role 0 gets pivot (14.25, 28), with turn moving X to
                // 19.75. Role 1 gets (14.75, 20), with turn moving it to (22.75, 19.5).
                when (role) {
                    0 -> {
                        val scale = 0.5f * densityFactor
                        textureAnimation.pivotX = 28.5f * scale
                        textureAnimation.pivotY = 56f * scale
                        if (spec.name == "turn") {
                            textureAnimation.pivotX += 11f * scale
                        }
                    }
                    1 -> {
                        val scale = 0.25f * densityFactor
                        textureAnimation.pivotX = 59f * scale
                        textureAnimation.pivotY = 80f * scale
                        if (spec.name == "turn") {
                            textureAnimation.pivotX += 32f * scale
                            textureAnimation.pivotY -= 2f * scale
                        }
                    }
                }

                animations.add(textureAnimation)
            }

            return MovieClipVectorSource(animations.toTypedArray())
        }

        /**
         * This returns the shared array itself, so changing its contents changes every later build
         * for that role.
         */
        fun getRoleOneSpecs(): Array<ClipSpec> {
            return quarterScaleClips
        }

        fun getRoleZeroSpecs(): Array<ClipSpec> {
            return halfScaleClips
        }
    }
}
