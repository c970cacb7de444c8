/*
 * Holds a fixed walking graph for the winter landscape and can draw it as a debug overlay. The
 * graph is built lazily on the first read of graph, from hard-coded node ids with (x, depth)
 * ground positions and a list of edges between those ids. updateDebugVisibility reads the
 * landscape's custom JSON flag and initialization state and toggles any debug actors already in
 * the life container. It builds white translucent edge segments and labelled node circles only the
 * first time the overlay turns visible. The landscape's info must be non-null whenever visibility
 * is updated.
 */
package app.landscape4

import app.text2.FontFamilies
import gl.particles.Vector2
import navigation.NavGraph
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.Segment
import app.text2.FontStyle
import app.text2.TextFieldFactory
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class NavGraphOverlay(private val landscape: WinterLandscape) {
    /**
     * Last applied overlay state; it starts false, so calls that compute false before any true do
     * no work.
     */
    private var debugVisible = false
    /**
     * Kotlin lazy is synchronized by default, so buildGraph runs once, on the first successful
     * read of graph.
     */
    private val graphLazy = lazy { buildGraph() }
    val graph: NavGraph get() = graphLazy.value

    /**
     * Each Vector2 holds a ground x in its first component and a depth in its second, which the
     * overlay later uses as worldZ. Node ids are sparse keys, not indexes, and edges refer to
     * nodes by id.
     */
    private fun buildGraph(): NavGraph {
        val navGraph = NavGraph()
        navGraph.addNode(24, Vector2(-1249.9999f, 325f))
        navGraph.addNode(5, Vector2(-250f, 319f))
        navGraph.addNode(0, Vector2(-124.99999f, 319f))
        navGraph.addNode(23, Vector2(15.624999f, 317f))
        navGraph.addNode(1, Vector2(215.62498f, 317f))
        navGraph.addNode(21, Vector2(601.56244f, 333f))
        navGraph.addNode(22, Vector2(1437.4999f, 382f))
        navGraph.addNode(33, Vector2(-878f, 393f))
        navGraph.addNode(12, Vector2(-371.87497f, 540f))
        navGraph.addNode(14, Vector2(-429.68747f, 580f))
        navGraph.addNode(15, Vector2(-437.49997f, 650f))
        navGraph.addNode(20, Vector2(198.43748f, 555f))
        navGraph.addNode(13, Vector2(223.43748f, 595f))
        navGraph.addNode(11, Vector2(210.93748f, 650f))
        navGraph.addNode(42, Vector2(343.74997f, 650f))
        navGraph.addNode(10, Vector2(-343.74997f, 650f))
        navGraph.addNode(29, Vector2(517.18744f, 650f))
        navGraph.addNode(30, Vector2(703.12494f, 650f))
        navGraph.addNode(31, Vector2(1249.9999f, 660f))
        navGraph.addNode(32, Vector2(2812.4998f, 670f))
        navGraph.addNode(37, Vector2(-1312.4999f, 680f))
        navGraph.addNode(43, Vector2(-624.99994f, 650f))
        navGraph.addNode(38, Vector2(-1718.7499f, 680f))
        navGraph.addNode(39, Vector2(-2343.7498f, 680f))
        navGraph.addNode(25, Vector2(328.12497f, 570f))
        navGraph.addNode(26, Vector2(421.87497f, 570f))
        navGraph.addNode(27, Vector2(0f, 670f))
        navGraph.addNode(28, Vector2(993.74994f, 650f))
        // These nodes follow the landscape ground level instead of fixed depths; topY is 50 less
        // than centerY, so nodes 18 and 40 lie 55 below groundLevel.
        val centerY = WinterLandscape.groundLevel - 5f
        val topY = centerY - 50f
        navGraph.addNode(9, Vector2(-304.68747f, centerY))
        navGraph.addNode(34, Vector2(-129.68748f, centerY))
        navGraph.addNode(2, Vector2(70.31249f, centerY))
        navGraph.addNode(3, Vector2(150f, centerY))
        navGraph.addNode(18, Vector2(260f, topY))
        navGraph.addNode(40, Vector2(310f, topY))
        navGraph.addNode(35, Vector2(-192.18748f, 363f))
        navGraph.addNode(7, Vector2(-276f, 357f))
        navGraph.addNode(8, Vector2(-470f, 428f))
        navGraph.addNode(41, Vector2(-343.74997f, centerY))
        navGraph.addNode(36, Vector2(-507.81247f, 569f))
        // Edges are listed by node id, and every id used here is added above, so getNode finds
        // both endpoints when edges are drawn.
        navGraph.addEdge(0, 23)
        navGraph.addEdge(23, 1)
        navGraph.addEdge(1, 21)
        navGraph.addEdge(21, 22)
        navGraph.addEdge(0, 2)
        navGraph.addEdge(2, 3)
        navGraph.addEdge(3, 1)
        navGraph.addEdge(24, 5)
        navGraph.addEdge(5, 0)
        navGraph.addEdge(5, 7)
        navGraph.addEdge(5, 8)
        navGraph.addEdge(7, 41)
        navGraph.addEdge(8, 9)
        navGraph.addEdge(9, 41)
        navGraph.addEdge(41, 36)
        navGraph.addEdge(36, 43)
        navGraph.addEdge(9, 34)
        navGraph.addEdge(34, 2)
        navGraph.addEdge(3, 18)
        navGraph.addEdge(18, 40)
        navGraph.addEdge(8, 33)
        navGraph.addEdge(34, 35)
        navGraph.addEdge(9, 12)
        navGraph.addEdge(12, 14)
        navGraph.addEdge(14, 15)
        navGraph.addEdge(15, 10)
        navGraph.addEdge(10, 11)
        navGraph.addEdge(15, 11)
        navGraph.addEdge(11, 42)
        navGraph.addEdge(42, 29)
        navGraph.addEdge(29, 30)
        navGraph.addEdge(30, 31)
        navGraph.addEdge(31, 32)
        navGraph.addEdge(15, 43)
        navGraph.addEdge(43, 37)
        navGraph.addEdge(37, 38)
        navGraph.addEdge(38, 39)
        navGraph.addEdge(11, 13)
        navGraph.addEdge(42, 20)
        navGraph.addEdge(13, 20)
        navGraph.addEdge(20, 3)
        navGraph.addEdge(20, 25)
        navGraph.addEdge(25, 26)
        return navGraph
    }

    fun updateDebugVisibility() {
        // Shown when the custom JSON has navGraph set to true or when the landscape is
        // initialized; checkNotNull throws IllegalStateException if info is null.
        val visible = JsonUtils.getBoolean(checkNotNull(landscape.info).customJson, "navGraph", false) || landscape.isInitialized
        // An unchanged state returns early, so repeated calls with the same result touch no
        // children.
        if (debugVisible == visible) return
        debugVisible = visible
        val container = landscape.life.container
        var hasDebugChildren = false
        // Existing debug actors are found by name, so changing the names given below breaks
        // toggling and lets a second set be built.
        for (child in container.children) {
            if (child.name == "debug_edge" || child.name == "debug_node") {
                child.isVisible = visible
                hasDebugChildren = true
            }
        }
        // Debug shapes are built only once, later calls just toggle their visibility
        if (!visible || hasDebugChildren) return

        val projector = landscape.projector
        val graph = graph
        // Edges are drawn as flat segments on the ground plane: projectX gets each endpoint's x
        // and depth, and projectY gets a height of 0 with the depth.
        for (i in 0 until graph.edgeCount) {
            val edge = checkNotNull(graph.edgeAt(i))
            val fromPosition = graph.getNode(edge.fromId).pos
            val toPosition = graph.getNode(edge.toId).pos
            val segment = Segment().apply {
                color = 0xFFFFFF
                alpha = 0.15f
                start = Vector2(
                    projector.projectX(fromPosition.components[0], fromPosition.components[1]),
                    projector.projectY(0f, fromPosition.components[1])
                )
                end = Vector2(
                    projector.projectX(toPosition.components[0], toPosition.components[1]),
                    projector.projectY(0f, toPosition.components[1])
                )
                thickness = 1f
            }
            // Each segment gets its own actor named debug_edge so later calls can find and hide
            // it. Edge actors join the container before any node actor.
            val actor = LandscapeActor(landscape.scene, segment)
            actor.name = "debug_edge"
            container.addChild(actor)
        }
        // Node circles are not pre-projected like edges; each actor takes worldX from the first
        // component, worldY 0 and worldZ from the second.
        for ((key, value) in graph.getNodeEntries()) {
            val position = value.pos
            val circle = CircleShape().apply {
                color = 0xFFFFFF
                alpha = 0.15f
                setAngle(15f)
            }
            val actor = LandscapeActor(landscape.scene, circle)
            actor.name = "debug_node"
            actor.isZOrderUpdateEnabled = true
            actor.worldX = position.components[0]
            actor.worldY = 0f
            actor.worldZ = position.components[1]
            container.addChild(actor)
            // The label is a child of the node actor, so it moves with it. Its offsets come from
            // the circle's angle: with setAngle(15f), x is -7.5 and y is -11.25.
            val label = TextFieldFactory.createTextField(FontStyle(FontFamilies.textFont, 25))
            label.text = key.toInt().toString()
            label.x = -circle.getAngle() / 2
            label.y = -circle.getAngle() * 6 / 8
            label.pivotY = circle.pivotY
            // Black text at 0.7 alpha, drawn over the circle's 0.15-alpha white.
            label.color = 0
            label.alpha = 0.7f
            label.fontMetrics
            actor.addChild(label)
        }
    }

    companion object
}
