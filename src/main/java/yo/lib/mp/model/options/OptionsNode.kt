/*
 * A node in the options tree: each node reads and writes its own fields through doReadJson and
 * doWriteJson and nests its children's data under each child's name. Setters in subclasses call
 * invalidateOnChange, which asks the global options to save only when a value really changes and
 * not while the node is reading.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlin.reflect.KProperty
import app.core.Clock
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.YoModel

open class OptionsNode(val name: String) {
    private var isReading = false
    private val children = ArrayList<OptionsNode>()

    fun addChild(child: OptionsNode) {
        children.add(child)
    }

    fun invalidate() {
        if (isReading) return
        YoModel.options.invalidate()
    }

    protected fun <T> invalidateOnChange(property: KProperty<*>, oldValue: T, newValue: T) {
        if (newValue == oldValue) return
        invalidate()
    }

    fun readJson(json: JsonObject?) {
        // The flag stops setters run by doReadJson from invalidating; it is cleared before the
        // children are read, because each child has its own flag.
        isReading = true
        doReadJson(json)
        isReading = false
        for (child in children) {
            val data = JsonUtils.getObject(json, child.name)
            child.readJson(data)
        }
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        Clock.getInstance().assertThread()
        doWriteJson(parent)
        // write children properties
        for (child in children) {
            val childNode = LinkedHashMap<String, JsonElement>()
            child.writeJson(childNode)
            // skip empty children nodes
            if (childNode.isNotEmpty()) {
                val childJson = JsonObject(childNode)
                JsonUtils.putObject(parent, child.name, childJson)
            }
        }
    }

    protected fun <T> invalidateOnChange(oldValue: T, newValue: T) {
        if (newValue == oldValue) return
        invalidate()
    }

    protected open fun doReadJson(json: JsonObject?) {
    }

    protected open fun doWriteJson(parent: MutableMap<String, JsonElement>) {
    }
}
