/*
 * Top of a landscape's part tree: it creates a container named root under the landscape and uses
 * it as its own display object.
 */
package landscape2

import rs.lib.mp.pixi.DisplayObjectContainer

class LandscapeRoot(landscape: Landscape) : LandscapePart() {
    init {
        this.landscape = landscape

        val dob = DisplayObjectContainer()
        landscape.addChild(dob)
        dob.name = "root"
        this.dob = dob
    }

    override fun attach() {
        started = true
        attached = true
        reorderChildren()
    }

    override fun detach() {
        started = false
        attached = false
        detachChildren()
    }

    override fun dispose3() {
        // The loop ends only if each child's dispose3 takes that child out of children, since
        // index 0 is read on every pass.
        while (children.size != 0) {
            val child = children[0]
            child.dispose3()
        }
        children = ArrayList()
    }
}
