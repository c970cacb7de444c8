/*
 * Finds a route between two locations over a grid of streets and avenues. findRoute turns
 * spawn-source endpoints into plain street locations. buildStreetRoute then runs a level-by-level
 * search through expandNode, which queues child SearchNodes in pending and collects nodes that
 * reach the target's road in candidates. A random candidate is followed back through its parents
 * to build the route. The search state lives in instance fields and is reset at the start of each
 * multi-road search.
 */
package app.man.script

import app.street.Avenue
import app.street.GridCell
import app.street.SearchNode
import app.street.SpawnSource
import app.street.StreetBase
import app.street.StreetLife
import app.street.StreetLocation
import app.street.Street
import app.core.Log2
import random.RandomSource
import valrarex.LaneBounds
import kotlin.math.abs

class StreetRouter(private val map: StreetLife) {

	private lateinit var target: StreetLocation

	private lateinit var route: ArrayList<StreetLocation>

	private val candidates = ArrayList<SearchNode>()

	private val pending = ArrayList<SearchNode>()

	/**
	 * Lowest cost among the candidates so far; any node costing more than this plus 15 is dropped.
	 */
	private var bestCost = 0f


	fun findRoute(
		start: StreetLocation,
		finish: StreetLocation,
		reuse: ArrayList<StreetLocation>? = null
	): ArrayList<StreetLocation> {

		val streetStart: StreetLocation
		val streetFinish: StreetLocation

		// A passed reuse list is cleared and then returned, so its old contents are lost.
		route = reuse ?: ArrayList()
		route.clear()

		// A spawn source is replaced by a point on its street at the street's Z; the original is
		// put back at the head of the route afterwards.
		if (start is SpawnSource) {
			streetStart = StreetLocation()
			val street = start.road as Street
			streetStart.road = street
			streetStart.z = street.getZ()
		} else {
			streetStart = start
		}
		if (finish is SpawnSource) {
			streetFinish = StreetLocation()
			streetFinish.road = finish.road as Street
			streetFinish.x = finish.x
		} else {
			streetFinish = finish
		}
		buildStreetRoute(streetStart, streetFinish)
		if (start !== streetStart) {
			route.add(0, start)
		}
		if (finish !== streetFinish) {
			route.add(finish)
		}
		return route
	}

	private fun newRouteNode(node: SearchNode): StreetLocation {
		val location = StreetLocation()
		location.road = node.slot
		return location
	}

	private fun buildStreetRoute(start: StreetLocation, target0: StreetLocation) {
		// if target on the same street
		if (start.road === target0.road) {
			route.add(start)
			if (start.road is Street) {
				start.direction = if (target0.x > start.x) StreetDirection.East else StreetDirection.West
			}
			if (start.road is Avenue) {
				start.direction = if (target0.z < start.z) StreetDirection.South else StreetDirection.North
			}
			route.add(target0)
			return
		}

		target = target0
		candidates.clear()
		bestCost = Float.MAX_VALUE
		pending.clear()

		// In every SearchNode, x is the position along its slot (x on a street, z on an avenue)
		// and y is the distance travelled so far.
		val initNode = SearchNode(null)
		initNode.slot = start.road
		if (start.road is Street) {
			initNode.x = start.x
			expandNode(initNode)
		} else if (start.road is Avenue) {
			initNode.x = start.z
			expandNode(initNode)
		}

		// Each pass expands one level: n is taken first, so children queued during the pass wait
		// for the next one; at most 100 levels run.
		var cycles = 100
		while (pending.size != 0) {
			val n = pending.size
			for (i in 0 until n) {
				expandNode(pending.removeAt(0))
			}
			if (--cycles == 0) {
				Log2.log("ManStreetRouter.buildStreetRoute(), too many loops")
				break
			}
		}

		if (candidates.size == 0) {
			// route not found
			return
		}

		// pick random node
		val cIndex = (RandomSource.shared.nextFloat() * candidates.size).toInt()
		var node: SearchNode? = candidates[cIndex]
		var childNode: SearchNode? = null
		var childRouteNode: StreetLocation? = null
		cycles = 100
		// Walks from the candidate up to the root, inserting at the front so the route runs from
		// start to finish. An avenue node gets North when its z is below the next street's z1, and
		// a street node gets East when its x is below the next avenue's x1.
		while (node != null) {
			val routeNode = newRouteNode(node)
			if (childNode != null) {
				val childSlot = childNode.slot
				val slot = node.slot
				if (childSlot is Street && slot is Avenue) {
					val z = node.x
					routeNode.direction = if (z < childSlot.z1) StreetDirection.North else StreetDirection.South
				} else if (childSlot is Avenue && slot is Street) {
					val x = node.x
					routeNode.direction = if (x < childSlot.x1) StreetDirection.East else StreetDirection.West
					// if previous street is target
					val streetZ = slot.z1
					// When the next node's avenue is the target road, that node points toward the
					// target: a street z1 of 10 and a target z of 14 give North.
					if (childSlot === target0.road) {
						checkNotNull(childRouteNode).direction = if (target0.z > streetZ) StreetDirection.North else StreetDirection.South
					}
				}
			}
			route.add(0, routeNode)
			childNode = node
			val parent = node.parent
			if (--cycles == 0) {
				Log2.log("too many cycles")
				break
			}
			childRouteNode = routeNode
			node = parent
		}
		// The first node stands for the start's own road, so the start location replaces it and
		// takes its direction.
		val routeFirst = route.removeAt(0)

		// the start takes the direction of the first route node
		start.direction = routeFirst.direction

		route.add(0, start)
		route.add(target0)

	}

	private fun expandNode(node: SearchNode) {
		val slot = node.slot
		if (slot is Street) {

			if (target.road != null && target.road === slot) {
				// Adds the remaining distance to the target: x 3, target x 10 and y 20 give y 27.
				node.y = node.y + abs(node.x - target.x)
				if (node.y > bestCost + 15f) {
					return
				}
				candidates.add(node)
				if (node.y < bestCost) {
					bestCost = node.y
				}
				return
			}
			val nodeX = node.x
			val n = slot.items.size
			for (i in 0 until n) {
				val cell = slot.items[i] as GridCell
				val avenue = map.avenues[cell.count]
				if (!pathContains(node.parent, avenue)) {
					val x = avenue.evaluate(slot.z1)
					val next = SearchNode(node)
					next.slot = avenue
					next.y = node.y + abs(x - nodeX)
					next.x = slot.z1
					// Returning here, rather than skipping, means the remaining crossings of this
					// street are not queued either.
					if (next.y > bestCost + 15f) {
						return
					}
					pending.add(next)
				}
			}
		} else if (slot is Avenue) {

			if (target.road != null && target.road === slot) {
				node.y = node.y + abs(node.x - target.z)
				if (node.y > bestCost + 15f) {
					return
				}
				if (node.y < bestCost) {
					bestCost = node.y
				}
				candidates.add(node)
				return
			}

			val nodeZ = node.x

			val n = slot.items.size
			for (i in 0 until n) {
				val cell = slot.items[i] as GridCell
				val street = map.streets[cell.index]
				// excluded streets and streets already on the path are skipped
				if ((street is LaneBounds) || pathContains(node.parent, street)) {
					continue
				}
				val streetZ = street.z1
				val next = SearchNode(node)
				next.slot = street
				next.y = node.y + abs(streetZ - nodeZ)
				next.x = slot.x1
				if (next.y > bestCost + 15f) {
					return
				}
				pending.add(next)
			}
		}
	}

	companion object {
		private fun pathContains(from: SearchNode?, street: StreetBase): Boolean {
			var from = from
			var cycles = 100
			while (from != null) {
				if (from.slot === street) {
					return true
				}
				from = from.parent
				if (--cycles == 0) {
					Log2.log("too many cycles")
					break
				}
			}
			return false
		}
	}

}
