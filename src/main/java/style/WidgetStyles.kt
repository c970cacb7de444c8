package style

import forecast.WidgetStyle

/**
 * The background of a widget's cells under a widget style. A plain cell shows the widget's own
 * background colour and opacity; a highlighted cell (the selected one, or every cell of a widget
 * whose background is all but transparent) stands out from it: lighter on a dark theme, darker on
 * a light one, and at least half opaque, so that it shows over any wallpaper.
 */
object WidgetStyles {
    class CellColors(@JvmField val color: Int, @JvmField val alpha: Float)

    private const val HIGHLIGHT_MIN_ALPHA = 0.5f
    private const val HIGHLIGHT_SHIFT = 0.2f

    @JvmStatic
    fun resolve(style: WidgetStyle, highlighted: Boolean): CellColors {
        if (!highlighted) return CellColors(style.bgColor, style.alpha)
        val target = if (style.darkTheme) 0xff else 0
        val c = style.bgColor
        fun mix(channel: Int): Int = (channel + (target - channel) * HIGHLIGHT_SHIFT).toInt()
        val color = (0xff shl 24) or (mix(c shr 16 and 0xff) shl 16) or (mix(c shr 8 and 0xff) shl 8) or mix(c and 0xff)
        return CellColors(color, maxOf(style.alpha, HIGHLIGHT_MIN_ALPHA))
    }
}
