/*
 * Keeps a graph of numbered nodes with positions and straight edges between them, and answers
 * spatial and routing questions about it. Nodes live in a map keyed by id and edges in a list, and
 * every query scans these two collections directly. Edges are stored once but routing walks them
 * in both directions, using the length measured when the edge was added. Nodes must be added
 * before any edge that uses them, because addEdge rejects unknown ids. Nearest-node, nearest-edge
 * and nearest-point queries compare squared distances and only take a square root where a real
 * length is returned.
 */
package navigation

import math.MathUtils
import app.core.Log2
import gl.particles.Vector2
import kotlin.math.sqrt

/**
 * Represents a navigation graph of nodes joined by edges.
 */
class NavGraph {

    /**
     * Inner class, so each node belongs to the graph that created it; it only wraps the position
     * passed to addNode.
     */
    inner class Node(val pos: Vector2) {
        /** The node's place on the ground, as the walkers read it. */
        val point: Vector2
            get() = pos

        fun getPosition(): Vector2 = pos
    }

    /**
     * Length is the Euclidean distance between the endpoints at the time of adding, and is the
     * weight findPath uses; cost is carried along but plays no part in routing.
     */
    inner class Edge(val fromId: Int, val toId: Int, val length: Float, val cost: Int)

    private val nodes = mutableMapOf<Int, Node>()
    private val edges = mutableListOf<Edge>()

    /** Adds an edge between two existing nodes; [cost] defaults to 0. */
    fun addEdge(fromId: Int, toId: Int, cost: Int = 0) {
        /**
         * Self-loops and edges to ids not yet added are logged and dropped without throwing.
         */
        if (fromId == toId || !nodes.containsKey(fromId) || !nodes.containsKey(toId)) {
            Log2.logSevere("NavGraph.addEdge($fromId,$toId) failed")
            return
        }

        val fromPos = (nodes[fromId] as Node).pos
        val toPos = (nodes[toId] as Node).pos
        val delta = toPos.sub(fromPos)
        /**
         * Example: nodes at (0,0) and (3,4) give a length of 5.
         */
        val distance = sqrt(delta.coords[0] * delta.coords[0] + delta.coords[1] * delta.coords[1])
        edges.add(Edge(fromId, toId, distance, cost))
    }

    /**
     * Compares the first coordinate only; on an empty graph minBy throws NoSuchElementException,
     * and ties go to the first entry met in map order.
     */
    fun findLeftmostNodeId(): Int {
        return nodes.minBy { it.value.pos.coords[0] }.key
    }

    fun findRightmostNodeId(): Int {
        return nodes.maxBy { it.value.pos.coords[0] }.key
    }

    /** [findNearestNodeId] over any collection of node ids. */
    fun findNearestNode(pos: Vector2, nodeIds: Collection<Int>? = null): Int = findNearestNodeId(pos, nodeIds?.toList())

    /**
     * Returns Int.MAX_VALUE when there are no candidates or none of the given ids exists in the
     * graph; findPathFrom checks for that value.
     */
    fun findNearestNodeId(pos: Vector2, nodeIds: List<Int>? = null): Int {
        var minLength = Float.POSITIVE_INFINITY
        var closestNode = Int.MAX_VALUE

        for (entry in (nodeIds ?: nodes.keys.toList())) {
            // Ids that are not in the graph are skipped rather than failing.
            val node = nodes[entry] ?: continue
            val delta = node.pos.sub(pos)
            val distanceSq = delta.coords[0] * delta.coords[0] + delta.coords[1] * delta.coords[1]
            // Strict less-than keeps the first of equally near nodes.
            if (distanceSq < minLength) {
                minLength = distanceSq
                closestNode = entry
            }
        }

        return closestNode
    }

    fun addNode(nodeId: Int, pos: Vector2) {
        nodes[nodeId] = Node(pos)
    }

    /**
     * The live entry set of the internal map, so removing entries through it removes nodes from
     * the graph.
     */
    fun getNodeEntries(): MutableSet<MutableMap.MutableEntry<Int, Node>> {
        return nodes.entries
    }

    fun getNodeOrNull(id: Int): Node? {
        return nodes[id]
    }

    fun getNode(id: Int): Node {
        return checkNotNull(nodes[id])
    }

    /** The number of edges, for drawing them one by one with edgeAt. */
    val edgeCount: Int
        get() = edges.size

    /**
     * Returns null for an out-of-range index, where getEdge throws.
     */
    fun edgeAt(index: Int): Edge? = edges.getOrNull(index)

    /** The node [id] as a point of a scene's route. */
    fun getPoint(id: Int): Node = getNode(id)

    fun hasAllNodes(nodeIds: List<Int>): Boolean {
        for (nodeId in nodeIds) {
            if (nodeId !in nodes) return false
        }
        return true
    }

    /**
     * Builds a fresh graph with copies of the listed nodes and only those edges whose ends are
     * both listed; edge lengths are measured again by addEdge.
     */
    fun subgraph(nodeIds: List<Int>): NavGraph {
        val result = NavGraph()

        for (nodeId in nodeIds) {
            val node = getNodeOrNull(nodeId) ?: continue
            result.addNode(nodeId, node.pos)
        }

        for (edge in edges) {
            if (edge.fromId in nodeIds && edge.toId in nodeIds) {
                result.addEdge(edge.fromId, edge.toId, edge.cost)
            }
        }

        return result
    }

    /**
     * Only edges touching the single nearest node are projected onto, so a closer edge elsewhere
     * is not considered; if that node has no edges, the freshly constructed Vector2() is returned.
     */
    fun nearestPointOnGraph(pos: Vector2): Vector2 {
        val nearest = findNearestNodeId(pos)

        var nearestPoint = Vector2()
        var nearestDistanceSq = Float.MAX_VALUE

        for (edge in edges) {
            if (edge.fromId != nearest && edge.toId != nearest) {
                continue
            }

            val fromPos = getNode(edge.fromId).pos
            val toPos = getNode(edge.toId).pos
            val projected = MathUtils.projectOntoSegment(pos, fromPos, toPos)
            val delta = projected.sub(pos)
            val distanceSq = delta.coords[0] * delta.coords[0] + delta.coords[1] * delta.coords[1]
            if (distanceSq < nearestDistanceSq) {
                nearestPoint = projected
                nearestDistanceSq = distanceSq
            }
        }

        return nearestPoint
    }

    /**
     * A real distance, taken as the square root of the squared distance to the point found above.
     */
    fun distanceToGraph(pos: Vector2): Float {
        val projected = nearestPointOnGraph(pos)
        val delta = projected.sub(pos)
        return sqrt(delta.coords[0] * delta.coords[0] + delta.coords[1] * delta.coords[1])
    }

    /** Finds the shortest path between two nodes with Dijkstra's algorithm. */
    fun findPath(from: Int, to: Int): List<Int> {
        // Unknown endpoints are logged and give an empty list, the same result as an unreachable
        // target.
        if (!nodes.containsKey(from) || !nodes.containsKey(to)) {
            Log2.logSevere("NavGraph.findPath($from,$to) failed")
            return listOf()
        }

        if (from == to) return listOf()

        val distances = mutableMapOf<Int, Float>()
        val previous = mutableMapOf<Int, Int>()
        // The open set is scanned linearly for its smallest distance, so each step costs time
        // proportional to its size; every id is given a distance before it enters the set, which
        // makes the cast below safe.
        val queue = mutableSetOf<Int>()
        val closed = mutableSetOf<Int>()

        distances[from] = 0f
        previous[from] = -1

        queue.add(from)

        while (queue.isNotEmpty()) {
            val minQueueId = queue.minByOrNull { distances[it] as Float } ?: break
            queue.remove(minQueueId)
            closed.add(minQueueId)

            val neighbors = mutableMapOf<Int, Float>()

            for (edge in edges) {
                // An edge counts from either end, so the graph is undirected; if two edges join
                // the same pair, the later one in the list wins.
                if (edge.fromId == minQueueId && !closed.contains(edge.toId)) {
                    neighbors[edge.toId] = edge.length
                } else if (edge.toId == minQueueId && !closed.contains(edge.fromId)) {
                    neighbors[edge.fromId] = edge.length
                }
            }

            for ((neighbor, distance) in neighbors) {
                val newDistance = distances[minQueueId] as Float + distance
                // Example: edges 1-2 of length 3, 2-3 of length 4 and 1-3 of length 10 make node 3
                // first get 10 from node 1, then 7 through node 2, giving the path 1, 2, 3.
                if (neighbor !in distances || distances[neighbor] as Float > newDistance) {
                    distances[neighbor] = newDistance
                    previous[neighbor] = minQueueId
                    queue.add(neighbor)
                }
            }
        }

        // now recover the path
        val result = ArrayList<Int>()
        var nodeId = to

        while (nodeId != -1) {
            result.add(nodeId)
            // previous[from] is -1, which ends the walk at the start; an unreachable target has no
            // entry, so the walk stops after one element and the size check below returns an empty
            // list.
            nodeId = previous[nodeId] ?: break
        }

        return if (result.size < 2) listOf() else result.reversed()
    }

    /**
     * Finds a path from the node nearest to [pos] to the given node.
     */
    fun findPathFrom(pos: Vector2, to: Int): List<Int> {
        // A graph with one node or none has no path to offer.
        if (nodes.size <= 1) return listOf()
        val from = findNearestNodeId(pos)
        if (from == Int.MAX_VALUE || from == to) return listOf()
        return findPath(from, to)
    }

    fun getEdge(index: Int): Edge {
        return edges[index]
    }

    /** The kind (cost) of the edge nearest to [pos], or 0 for a graph without edges. */
    fun classifyPoint(pos: Vector2): Int = findNearestEdge(pos)?.cost ?: 0

    /**
     * Returns the edge whose projected point lies closest in squared distance, keeping the
     * earliest edge on ties, or null when there are no edges.
     */
    fun findNearestEdge(pos: Vector2): Edge? {
        var distance = Float.MAX_VALUE
        var result: Edge? = null
        for (edge in edges) {
            val from = getNode(edge.fromId).pos
            val to = getNode(edge.toId).pos

            val delta = MathUtils.projectOntoSegment(pos, from, to).sub(pos)
            val currentDistance = delta.coords[0] * delta.coords[0] + delta.coords[1] * delta.coords[1]
            if (currentDistance < distance) {
                result = edge
                distance = currentDistance
            }
        }
        return result
    }
}
