package app.landscape.widgets

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The ground of a landscape, lying from the distance [width] (its bottom edge, nearest) back to
 * [height] (its top edge, farthest). Each piece of the ground takes the colour of the distance
 * at its own height in that span, so the far ground fades into the air like the rest of the
 * scene. With [useSnow] the ground takes the snow colour in winter.
 */
open class GroundPart(name: String, val width: Float, val height: Float) : DecorSprite(name, height) {
    var useSnow: Boolean
        get() = winterSnow
        set(value) {
            winterSnow = value
        }

    override fun updateGround() {
        val dob = dob ?: return
        val layer = if (forceSnow || (useSnow && context.day.seasonId == "winter")) "snow" else baseColor
        val pieces = (dob as? DisplayObjectContainer)?.getChildren()
        if (pieces == null || pieces.isEmpty()) {
            applyTint(dob, (width + height) / 2, layer)
            return
        }
        var top = Float.MAX_VALUE
        var bottom = -Float.MAX_VALUE
        for (piece in pieces) {
            top = Math.min(top, piece.y)
            bottom = Math.max(bottom, piece.y)
        }
        for (piece in pieces) {
            // 0 at the lowest piece (the near edge), 1 at the highest (the far edge).
            val depth = if (bottom > top) (bottom - piece.y) / (bottom - top) else 0f
            applyTint(piece, width + (height - width) * depth, layer)
        }
    }
}
