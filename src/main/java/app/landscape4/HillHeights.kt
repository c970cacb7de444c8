package app.landscape4

/**
 * The winter landscape's hill sprites, nearest first: each value is a hill's depth (pseudo z),
 * which also scales it, so the farther hills shrink more.
 */
object HillHeights {
    private val values = floatArrayOf(3000f, 9000f, 15000f, 20000f)

    @JvmStatic
    fun heights(): FloatArray = values.copyOf()
}
