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
     * Detaches every group's children and empties the tree.
     */
    protected fun clear() {
        for (node in nodeList) {
            if (node is Group) node.refreshAll()
        }
        nodeList.clear()
    }

    /**
     * Builds the items again, so they show the current option values, then runs each item's
     * update hook (Entity.getNodes), where an item reads the state it shows (a group's children
     * first).
     */
    fun refreshAll() {
        buildItems()
        for (node in nodeList) {
            if (node is Group) node.children.forEach { it.getNodes() }
            node.getNodes()
        }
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
