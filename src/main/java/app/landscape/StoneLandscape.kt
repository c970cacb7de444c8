/*
 * Builds a fixed stone scene: two snowy foreground ground parts and eight stone sprites, each
 * scaled by a front value of 200 or 260.
 */
package app.landscape

import app.landscape.widgets.DecorSprite
import app.landscape.widgets.GroundPart
import landscape2.LandscapePart

class StoneLandscape : LandscapePart() {
    init {
        val leftGround = GroundPart("leftForeground_mc", width = 10.0f, height = 400.0f)
        leftGround.setScale4(200f)
        addChild(leftGround)
        leftGround.useSnow = true
        val rightGround = GroundPart("rightForeground_mc", width = 10.0f, height = 400.0f)
        rightGround.setScale4(260f)
        rightGround.useSnow = true
        addChild(rightGround)

        addStone(1, 200f)
        addStone(2, 260f)
        addStone(3, 200f)
        addStone(4, 200f)
        addStone(5, 260f)
        addStone(6, 260f)
        addStone(7, 260f)
        addStone(8, 260f)
    }

    /**
     * The index is 1-based. Stone 3 reads stoneWidths[2] = 20, which becomes the sprite's pseudoZ,
     * and its clip name is stone3_mc. An index above the table size throws.
     */
    private fun addStone(index: Int, hillFront: Float) {
        val width = stoneWidths[index - 1]
        val result = DecorSprite("stone${index}_mc", pseudoZ = width)
        result.setScale4(hillFront)
        addChild(result)
    }

    companion object {
        private val stoneWidths = floatArrayOf(10.0f, 30.0f, 20.0f, 20.0f, 30.0f, 30.0f, 30.0f, 10.0f, 30.0f)
    }
}
