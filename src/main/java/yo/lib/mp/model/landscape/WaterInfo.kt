/*
 * Holds the optional mask rectangle of a landscape's water area and reads and writes it in JSON as
 * an "x, y, width, height" string. Changes made through the maskRect setter or setContent call
 * invalidate, which forwards to the owning LandscapeViewInfo. Before sealing, writes are checked
 * against the thread controller captured at construction; after seal, the maskRect setter throws.
 */
package yo.lib.mp.model.landscape

import app.core.Clock
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.thread.ThreadController
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class WaterInfo(val landscapeViewInfo: LandscapeViewInfo) {
    companion object {
        /** "x, y, width, height" as formatRect writes it: four signed decimals split by commas. */
        private val RECT_REGEXP = Regex("""\s*(-?[0-9.]+)\s*,\s*(-?[0-9.]+)\s*,\s*(-?[0-9.]+)\s*,\s*(-?[0-9.]+)\s*""")
    }

    var maskRect: Rectangle? = null
        set(value) {
            assertThread()
            assertSeal()
            field = value
            invalidate()
        }

    lateinit var config: WaterConfig

    /**
     * This is the creating thread's controller, or the default controller when that thread has
     * none.
     */
    private var threadController: ThreadController = Clock.currentThreadController() ?: Clock.defaultThreadController()
    private var isSealed = false

    private fun assertSeal() {
        if (this.isSealed) throw IllegalStateException("sealed")
    }

    /**
     * The check is skipped once the object is sealed, or when the calling thread has no
     * controller.
     */
    private fun assertThread() {
        if (this.isSealed) return
        if (Clock.currentThreadController() == null) return
        this.threadController.checkThread()
    }

    fun copy(landscapeViewInfoCopy: LandscapeViewInfo): WaterInfo {
        val result = WaterInfo(landscapeViewInfoCopy)
        result.setContent(this)
        return result
    }

    fun formatRect(r: Rectangle) = "${r.x}, ${r.y}, ${r.width}, ${r.height}"

    fun invalidate() {
        this.landscapeViewInfo.invalidate()
    }

    /**
     * Returns null for a null string or one that doesn't match the pattern, and then leaves any
     * given rect untouched. A group such as 1.2.3 matches the pattern but makes toFloat throw
     * NumberFormatException.
     */
    fun parseRect(rect: Rectangle?, s: String?): Rectangle? {
        if (s == null) return null
        val result = rect ?: Rectangle()
        val match = RECT_REGEXP.matchEntire(s) ?: return null
        result.x = (match.groupValues[1].toFloat())
        result.y = (match.groupValues[2].toFloat())
        result.width = (match.groupValues[3].toFloat())
        result.height = (match.groupValues[4].toFloat())
        return result
    }

    /**
     * A missing or malformed maskRect key clears the mask, which also invalidates the view.
     */
    fun readJson(node: JsonObject) {
        val maskRect = JsonUtils.getString(node, "maskRect")
        this.maskRect = parseRect(null, maskRect)
    }

    fun seal() {
        this.isSealed = true
    }

    fun setContent(ob: WaterInfo) {
        this.assertThread()
        val otherRect = ob.maskRect
        if (otherRect == null) {
            this.maskRect = null
            return
        }
        // A sealed target throws here through the maskRect setter. Reusing the existing rectangle
        // mutates it in place, so invalidate is called after the copy.
        val rect = this.maskRect ?: Rectangle().also { this.maskRect = it }
        rect.copyFrom(otherRect)
        invalidate()
    }

    /**
     * A null mask writes no key, so reading the map back through readJson gives null again.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        val maskRect = this.maskRect
        if (maskRect != null) {
            JsonUtils.putString(map, "maskRect", formatRect(maskRect))
        }
    }
}
