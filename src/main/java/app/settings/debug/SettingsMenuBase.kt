package app.settings.debug

import androidx.lifecycle.ViewModel
import app.model2.Entity
import app.model2.Group
import yo.lib.mp.model.YoModel

/**
 * The model of one settings screen: its title and the tree of items (groups of elements) that
 * SettingsFragment binds to the preferences of the screen's XML. Subclasses build the items in
 * buildItems(), starting with clear() so that building again replaces the old items.
 */
abstract class SettingsMenuBase : ViewModel() {
    abstract val title: String?

    private val nodeList = ArrayList<Entity>()

    val nodes: List<Entity>
        get() = nodeList

    abstract fun buildItems()

    protected fun addNode(node: Entity) {
        nodeList.add(node)
    }

    /**
     * Disposes every item (a group's children first) and empties the tree.
     */
    protected fun clear() {
        for (node in nodeList) {
            if (node is Group) {
                val children = ArrayList(node.children)
                node.refreshAll()
                children.forEach { it.getNodes() }
            }
            node.getNodes()
        }
        nodeList.clear()
    }

    /**
     * Builds the items again, so they show the current option values.
     */
    fun refreshAll() {
        buildItems()
    }

    /**
     * Applies the options that the items changed.
     */
    open fun applyOptions() {
        YoModel.options.apply()
    }

    protected open fun onDispose() {
    }

    override fun onCleared() {
        onDispose()
        clear()
        super.onCleared()
    }
}
