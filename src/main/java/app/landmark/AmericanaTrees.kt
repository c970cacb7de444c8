/*
 * Shows four PumpkinActor figures in a town scene when the day is notable date 1 and the context
 * is visible, and disposes them otherwise. updateTrees compares that condition with treesShown and
 * adds or removes the figures only when it changes. It runs on attach and on full or day updates.
 */
package app.landmark

import app.actor.PumpkinActor
import landscape.LandscapeDelta
import landscape2.LandscapePart
import app.random.RandomUtils
import kotlin.math.PI

class AmericanaTrees : LandscapePart() {
    private var treesShown = false
    private val trees = ArrayList<PumpkinActor>()

    private fun addTrees() {
        // Requires the landscape to be a TownScene with a projector; otherwise the cast or
        // checkNotNull throws.
        val townScene = requiredContext.landscape as TownScene
        val projection = checkNotNull(townScene.scene.projector)

        var tree = createTree()
        tree.setScreenX(218 * getScaleFactor())
        // Each figure gets a random tilt of ±10 degrees converted to radians. Screen x and depth
        // both use scaled positions, so placement follows the scale factor.
        tree.rotation = (PI * RandomUtils.randomFloat(-10f, 10f) / 180).toFloat()
        // Only this first figure gets extra depth of 50 scaled units and is lowered by 25.
        tree.worldZ = projection.depthAt(1120 * getScaleFactor()) + getScaleFactor() * 50
        tree.y = tree.y + getScaleFactor() * 25
        tree.scale = 1.2f
        addTree(tree)

        tree = createTree()
        tree.setScreenX(540 * getScaleFactor())
        tree.rotation = (PI * RandomUtils.randomFloat(-10f, 10f) / 180).toFloat()
        tree.worldZ = projection.depthAt(1139 * getScaleFactor())
        tree.scale = 1.2f
        addTree(tree)

        tree = createTree()
        tree.setScreenX(840 * getScaleFactor())
        tree.rotation = (PI * RandomUtils.randomFloat(-10f, 10f) / 180).toFloat()
        tree.worldZ = projection.depthAt(1130 * getScaleFactor())
        tree.scale = 0.9f
        addTree(tree)

        tree = createTree()
        tree.setScreenX(450 * getScaleFactor())
        tree.rotation = (PI * RandomUtils.randomFloat(-10f, 10f) / 180).toFloat()
        tree.worldZ = projection.depthAt(1250 * getScaleFactor())
        tree.scale = 1.5f
        addTree(tree)
    }

    private fun addTree(pActor: PumpkinActor) {
        container.addChild(pActor)
        trees.add(pActor)
    }

    private fun createTree(): PumpkinActor {
        val tree = PumpkinActor(requiredContext)
        tree.isZOrderUpdateEnabled = true
        return tree
    }

    private fun removeTrees() {
        // Disposes each actor and empties the list, so a later addTrees starts from an empty list.
        for (i in trees.indices) {
            trees[i].dispose()
        }
        trees.clear()
    }

    private fun updateTrees() {
        val context = landscape.context
        val day = context.getDay()
        val treeEnabled = day.isNotableDate(1) && context.isVisible()
        // Returning when nothing changed keeps a second set of figures from being added.
        if (treesShown == treeEnabled) return

        treesShown = treeEnabled

        if (treeEnabled) {
            addTrees()
        } else {
            removeTrees()
        }
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (!delta.all && !delta.day) return
        updateTrees()
    }

    override fun onAttachSetup() {
        updateTrees()
    }

    override fun onDetach() {
        // Resetting treesShown here lets the next attach add the figures again.
        if (treesShown) {
            treesShown = false
            removeTrees()
        }
    }
}
