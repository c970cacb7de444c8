package rs.lib.mp.gl.actor

import app.core.Log2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import app.telemetry.CrashReporting

object ChildZOrderUtil {

	/**
	 * Keeps descending pseudoZ order: newChild goes before the first finite child whose z is not
	 * greater than its own, which places it after children with an equal z.
	 */
	fun insertSortedByPseudoZ(container:DisplayObjectContainer, newChild:DisplayObject) {
		val newChildZ = newChild.pseudoZ
		// A NaN z could not be ordered, so it fails fast.
		if (newChildZ.isNaN()) error("z is NaN for a child.name=${newChild.name}")
		for (child in container.children) {
			val z = child.pseudoZ
			if (z.isNaN()) continue;
			if (z > newChildZ) continue;
			container.addChildAt(newChild, container.children.indexOf(child));
			return;
		}

		container.addChild(newChild)
	}

	/**
	 * Puts the container's children once into descending depth order (an actor's worldZ, else the
	 * pseudoZ), so that actors which keep their own order later (Actor.updateZOrder) start from a
	 * sorted list. Children without a depth stay in front, in their order.
	 */
	fun install(container: DisplayObjectContainer) {
		fun depth(child: DisplayObject): Float = if (child is Actor) child.worldZ else child.pseudoZ
		val sorted = container.children.sortedWith(compareByDescending<DisplayObject> {
			val z = depth(it); if (z.isNaN()) Float.NEGATIVE_INFINITY else z })
		for (i in sorted.indices) container.addChildAt(sorted[i], i)
	}

	/**
	 * Throws when two adjacent finite z values rise; pairs that include a NaN are skipped.
	 */
	fun verifyPseudoZOrder(container: DisplayObjectContainer) {
		var prevChild: DisplayObject? = null;
		for (child in container.children) {
			if (prevChild != null) {
				val z = child.pseudoZ
				val prevZ = prevChild.pseudoZ
				if (!z.isNaN() && !prevZ.isNaN()) {
					if (z > prevZ) {
						Log2.error("child.name=${child.name}, z=${z}")
						Log2.error("prevChild.name=${prevChild.name}, z=${prevZ}")
						// The names are attached to the crash report before throwing, so the
						// report identifies the pair.
						CrashReporting.setStringKey("child.name", child.name)
						CrashReporting.setStringKey("prevChild.name", prevChild.name)
						error("Incorrect order, child.z > prevChild.z")
                    }
                }
			}
			prevChild = child
		}
	}
}
