/*
 * Draws a rectangle's border as four Segment children, each two units thick, with every segment
 * starting at the origin. The width and height setters move only the endpoints that lie on the
 * right and bottom edges, and color is pushed to every child.
 */
package rs.lib.mp.pixi

class RectangleOutline: DisplayObjectContainer() {

	private val firstSegment = Segment()
	private val secondSegment = Segment()
	private val thirdSegment = Segment()
	private val fourthSegment = Segment()


	/**
	 * Edges: the first segment is the left edge from (0,0) to (0,height), the second the right
	 * edge, the third the top edge from (0,0) to (width,0), and the fourth the bottom edge.
	 */
	var width = 0f
		set(value) {
			field = value
			secondSegment.start.values()[0] = value
			secondSegment.end.values()[0] = value
			thirdSegment.end.values()[0] = value
			fourthSegment.end.values()[0] = value
		}
	var height = 0f
		set(value) {
			field = value
			firstSegment.end.values()[1] = value
			secondSegment.end.values()[1] = value
			fourthSegment.start.values()[1] = value
			fourthSegment.end.values()[1] = value
		}

	override var color = 0
		set(value) {
			field = value
			getChildren().forEach { it.color = value }
		}

	init {
		addChild(firstSegment)
		addChild(secondSegment)
		addChild(thirdSegment)
		addChild(fourthSegment)
		getChildren().forEach {
			(it as Segment).thickness = 2f
		}
	}
}
