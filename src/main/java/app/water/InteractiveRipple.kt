/*
 * Simulates water ripples on a square GPU texture of size texels and turns them into a normal
 * texture that getNormalData hands out. init must run first: it stores the renderer and
 * framebuffer, acquires three shaders compiled with a TOUCH or RAIN define and creates two ripple
 * textures plus one normal texture. Screen touches pass through updateTouch and unprojectTouch,
 * which casts a ray onto the water plane, and are kept in touches under ids from allocateId. Each
 * update pass feeds up to two moved touches, picked round-robin by nextActiveTouch, into the
 * liquid shader, which swaps the two ripple textures, then redraws normals from the new one.
 */
package app.water

import app.core.DebugFlags
import math.MathUtils
import gl.particles.ActorTransform
import gl.particles.Framebuffer
import gl.particles.Quad
import gl.particles.ShaderProgram
import gl.particles.Vector2
import rs.lib.mp.gl.core.Vector4
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture
import kotlin.math.min
import kotlin.math.sqrt

class InteractiveRipple {
    enum class RippleType {
        RAIN, TOUCH
    }

    companion object

    private lateinit var fbo: Framebuffer
    private lateinit var renderer: MpPixiRenderer
    private lateinit var interactiveShaders: Array<ShaderProgram>
    private lateinit var interactiveData: Array<Texture>
    /**
     * Counts simulation passes; its parity picks which ripple texture is read and which is
     * written, and zero marks the initialising pass.
     */
    private var frame = 0
    private var clipToBounds = false
    private var size = 256
    /**
     * Ids map to touches whose xy is the latest hit and zw the position last sent to the shader;
     * Vector4(-100f) means no hit yet. Insertion order sets the round-robin order.
     */
    private val touches = LinkedHashMap<Int, Vector4>()
    private var cursor = 0
    private var nextId = 0
    private lateinit var type: RippleType
    private var quad = Quad()
    /**
     * Sent to the liquid shader as the w component of params0.
     */
    var noHit = -100f
    var scale = 1f
    var strength = 1f
    var decay = 0.98f
    /**
     * Shifts the hit point after scaling: x moves by 1 minus offset x, y by offset y.
     */
    var offset = Vector2(0f)

    /**
     * Maps p, in 0..1 screen units, to a point in ripple-texture space. For p = (0.75, 0.5) the
     * NDC is (0.5, 0); x is then scaled by half of viewport component 2, and y is negated in the
     * ray.
     */
    private fun unprojectTouch(water: WaterLayer, p: Vector2): Vector2 {
        val ndc = Vector2(p.values[0] * 2f - 1f, p.values[1] * 2f - 1f)
        val v = ndc.values[0] * (water.viewport.get(2) * 0.5f)
        ndc.values[0] = v
        val ray = ActorTransform(ndc.values[0], -ndc.values[1], water.params2[0])
        // Only the y and z parts of the ray are turned by water.rot, so x stays as set.
        val rotated = Vector2(ray.values[1], ray.values[2]).transform(water.rot)
        ray.values[1] = rotated.values[0]
        ray.values[2] = rotated.values[1]
        val origin = ActorTransform(0f, water.params[0], -3f)
        ray.normalize()
        // Distance along the ray to y = 0 from an eye at height params[0]; the hit is origin minus
        // ray times t.
        val t = origin.values[1] / ray.values[1]
        // the ray does not reach the water plane
        if (t > 0f) return Vector2(-100f)
        val hit = Vector2(origin.values[0], origin.values[2]).sub(Vector2(ray.values[0], ray.values[2]).times(t)).times(-scale)
        val x = hit.values[0] - (offset.values[0] - 1f)
        hit.values[0] = x
        val y = hit.values[1] + offset.values[1]
        hit.values[1] = y
        // With clipping, points outside the unit square give the sentinel; without it, both
        // coordinates wrap so ripples tile.
        if (clipToBounds) {
            if (hit.values[0] < 0f || hit.values[0] > 1f || hit.values[1] < 0f || hit.values[1] > 1f) return Vector2(-100f)
        } else {
            hit.values[0] = MathUtils.mod(hit.values[0], 1f)
            hit.values[1] = MathUtils.mod(hit.values[1], 1f)
        }
        return hit
    }

    /**
     * Frees the quad, releases all three shaders to the shader manager and releases all three
     * textures; call init again before further use.
     */
    fun bindShaders() {
        quad.dispose()
        renderer.shaderManager.release(interactiveShaders[0])
        renderer.shaderManager.release(interactiveShaders[1])
        renderer.shaderManager.release(interactiveShaders[2])
        interactiveData[0].release()
        interactiveData[1].release()
        interactiveData[2].release()
    }

    /**
     * Casts the same ray as unprojectTouch with x 0 and y -1 and returns the hit's z, scaled and
     * moved up by 1, with x fixed at 0.5. No offset, clipping or wrapping is applied.
     */
    fun getWaterSurfacePoint(water: WaterLayer): Vector2 {
        val ray = ActorTransform(0f, -1f, water.params2[0])
        val rotated = Vector2(ray.values[1], ray.values[2]).transform(water.rot)
        ray.values[1] = rotated.values[0]
        ray.values[2] = rotated.values[1]
        val origin = ActorTransform(0f, water.params[0], -3f)
        ray.normalize()
        val f = origin.values[2] - ray.values[2] * (origin.values[1] / ray.values[1])
        return Vector2(0.5f, f * scale + 1f)
    }

    /**
     * Returns a copy of the next touch, starting after the cursor, whose xy differs from zw, then
     * sets its zw to xy. The copy keeps the old zw as the previous position, and the touch stays
     * inactive until it moves again. If none moved, the result is the sentinel and cursor becomes
     * -1, so the next call starts at index 0.
     */
    fun nextActiveTouch(): Vector4 {
        var touch = Vector4(-100f)
        var activeTouchIndex = -1
        cursor = (cursor + 1) % touches.size
        var i = 0
        for ((_, t) in touches) {
            if (i >= cursor) {
                if (t.xy != t.zw) {
                    touch = t
                    activeTouchIndex = i
                    break
                }
            }
            i++
        }
        // wrap around to the touches before the cursor
        if (activeTouchIndex == -1) {
            i = 0
            for ((_, t) in touches) {
                if (i < cursor) {
                    if (t.xy != t.zw) {
                        touch = t
                        activeTouchIndex = i
                        break
                    }
                }
                i++
            }
        }
        val result = touch.copy()
        cursor = activeTouchIndex
        touch.zw = touch.xy
        return result
    }

    fun getNormalData(): Texture {
        return interactiveData[2]
    }

    /**
     * The shader define and texture set depend on type and clipToBounds; call once before update,
     * updateTouch or getNormalData.
     */
    fun init(renderer: MpPixiRenderer, fbo: Framebuffer, size: Int, clipToBounds: Boolean, type: RippleType) {
        this.renderer = renderer
        this.fbo = fbo
        this.size = size
        this.clipToBounds = clipToBounds
        this.type = type
        val shaderDefines = setOf(if (type == RippleType.TOUCH) "TOUCH" else "RAIN")
        this.interactiveShaders = arrayOf(
            renderer.shaderManager.acquire(renderer, "shaders/water/interactive_spring.glsl", shaderDefines),
            renderer.shaderManager.acquire(renderer, "shaders/water/interactive_liquid.glsl", shaderDefines),
            renderer.shaderManager.acquire(renderer, "shaders/water/interactive_normals.glsl", shaderDefines)
        )
        // The same l is or-ed into the format of all three textures, so clipToBounds changes how
        // each is created.
        val l = if (clipToBounds) 0 else 32
        val format = l or 2
        val texInteractive1 = Texture("ripple1", renderer.textureManager, size, size, 2, format, 1)
        val texInteractive2 = Texture("ripple2", renderer.textureManager, size, size, 2, format, 1)
        val texInteractive3 = Texture("ripple3", renderer.textureManager, size, size, 4, l or 0x10, 0)
        this.interactiveData = arrayOf(texInteractive1, texInteractive2, texInteractive3)
    }

    /**
     * Ignores ids that were never allocated or were removed, negative ids, and calls made while
     * the water is not ready.
     */
    fun updateTouch(water: WaterLayer, p: Vector2, id: Int) {
        if (touches.containsKey(id) && id >= 0 && water.isReady) {
            val hit = unprojectTouch(water, p)
            val touch = touches[id] as Vector4
            // A fresh touch gets xy and zw set to the hit, then x nudged by 2 / size (about 0.0078
            // at 256) so that xy differs from zw and nextActiveTouch sends it once.
            if (touch == Vector4(-100f)) {
                touch.xy = hit
                touch.zw = hit
                touch.x = touch.x + 2f / size
            } else {
                touch.xy = hit
            }
        }
    }

    /**
     * Ids only grow and are never reused; the new touch holds the sentinel until updateTouch gives
     * it a hit.
     */
    fun allocateId(): Int {
        val t = Pair(nextId, Vector4(-100f))
        touches[t.first] = t.second
        nextId++
        return t.first
    }

    fun removeTouch(id: Int) {
        touches.remove(id)
    }

    fun update(dt: Float, yOffset: Float, isReflection: Boolean) {
        // The pass runs on every reflection call, and on other calls only while frame is 0 or
        // less.
        if (isReflection || frame <= 0) {
            // the two ripple textures are used alternately as source and target
            val i = frame % 2
            val l = (frame + 1) % 2
            // Step factor clamped to 1: dt 0.01 with strength 1 gives 0.8, while dt 1/60 gives
            // 1.33 and clamps to 1.
            val s = min(80f * dt * strength, 1f)
            fbo.resize2(size, size)

            interactiveShaders[1].bind()
            interactiveShaders[1].setUniformVec4("params0", floatArrayOf(size.toFloat(), size.toFloat(), yOffset, noHit), 1)

            if (type == RippleType.TOUCH) {
                if (touches.isNotEmpty()) {
                    // Touch coordinates are scaled from 0..1 to texel units; two calls give two
                    // different moved touches when two exist.
                    val firstTouch = nextActiveTouch().mul(Vector4(size.toFloat()))
                    val secondTouch = nextActiveTouch().mul(Vector4(size.toFloat()))
                    interactiveShaders[1].setUniformVec4("touch0", firstTouch.data, 1)
                    interactiveShaders[1].setUniformVec4("touch1", secondTouch.data, 1)
                } else {
                    val offscreenTouch = Vector4(-100f)
                    interactiveShaders[1].setUniformVec4("touch0", offscreenTouch.data, 1)
                    interactiveShaders[1].setUniformVec4("touch1", offscreenTouch.data, 1)
                }
            }
            interactiveShaders[1].setUniformVec4("dt", floatArrayOf(s, sqrt(s), decay, 0f), 1)
            interactiveShaders[1].setUniformInt("is_init", if (frame == 0) 1 else 0)
            fbo.bind()
            fbo.setAttachment(0, interactiveData[l], true)
            if (DebugFlags.isDebug) fbo.checkStatus("InteractiveRipple.update() liquid")
            interactiveData[i].bind(0)
            quad.draw(
                Rectangle(-1f, -1f, 2f, 2f),
                Rectangle(0f, 0f, 1f, 1f)
            )
            fbo.unbind()

            interactiveShaders[2].bind()
            interactiveShaders[2].setUniformVec2("resolution", floatArrayOf(size.toFloat(), size.toFloat()), 1)
            fbo.bind()
            fbo.setAttachment(0, interactiveData[2], true)
            if (DebugFlags.isDebug) fbo.checkStatus("InteractiveRipple.update() normals")
            interactiveData[l].bind(1)
            quad.draw(
                Rectangle(-1f, -1f, 2f, 2f),
                Rectangle(0f, 0f, 1f, 1f)
            )
            fbo.unbind()
            // The normal texture was redrawn, so its mipmaps must be rebuilt before sampling.
            interactiveData[2].markMipmapsDirty()
            frame++
        }
    }
}
