package landscape2

/**
 * The three colours (ARGB) a landscape offers the system as its wallpaper colours: primary,
 * secondary and tertiary, most prominent first.
 */
data class MpColors(val primary: Int, val secondary: Int, val tertiary: Int)
