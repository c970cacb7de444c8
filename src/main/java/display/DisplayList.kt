/*
 * Owns a list of Armature children and a name-keyed DisplayData map; disposeChildren disposes
 * every child, then empties both collections.
 */
package display

class DisplayList {
    private var name: String? = null
    private val displayDataByName = HashMap<String, DisplayData>()
    private val children = ArrayList<Armature>()
    var scale = 1f

    /**
     * The size is read once before the loop, so this assumes dispose does not change the children
     * list.
     */
    fun disposeChildren() {
        val count = children.size
        for (i in 0 until count) {
            children[i].dispose()
        }
        children.clear()
        clearDisplayData()
    }

    private fun clearDisplayData() {
        displayDataByName.clear()
    }

    fun addDisplayData(displayData: DisplayData) {
        // A later DisplayData with the same name replaces the earlier one.
        displayDataByName[displayData.name] = displayData
    }

    fun findChild(name: String?): Armature? {
        return children.firstOrNull { it.name == name }
    }

    /**
     * Null or an already-added child throws, so each Armature appears at most once.
     */
    fun addChild(value: Armature?) {
        if (value == null) {
            throw RuntimeException("ArgumentError")
        }
        if (children.indexOf(value) >= 0) {
            throw RuntimeException("ArgumentError")
        }
        children.add(value)
    }

    fun setName(name: String?) {
        this.name = name
    }
}
