/*
 * Sorts the container's children into descending pseudoZ by selection. Each child whose z is a
 * number pulls the later child with the highest larger z in front of itself, and NaN children are
 * never used as anchors.
 */
package rs.lib.mp.gl.actor

import app.core.Log2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

object PseudoZSorter {

	@JvmStatic
	fun sortByPseudoZ(container: DisplayObjectContainer) {
		var len = container.children.size
		for (i in 0 until len) {
			val child = container.getChildAt(i)
			var topChild: DisplayObject? = null
			var maxZ = child.pseudoZ
			if (maxZ.isNaN()) continue
			for (j in i until len) {
				val c = container.getChildAt(j)
				val z = c.pseudoZ
				if (z > maxZ){
					maxZ = z;
					topChild = c;
				}
			}
			if (topChild == null) continue
			if (topChild == child) Log2.error("unexpected")
			container.addChildAt(topChild, container.children.indexOf(child))
		}
	}

}
