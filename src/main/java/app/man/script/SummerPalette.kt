package app.man.script

/** Light, bright colours for summer clothes (0xRRGGBB), picked at random like [ManPalette]. */
object SummerPalette {
    val colors = intArrayOf(0xf4f4f4, 0xf4f4f4, 0xf2dc8c, 0x9cc8ec, 0xeca0a0, 0xa8dca0, 0xf0b070, 0xc8a8e0, 0x70b0c0, 0xe8e0c8)
}
