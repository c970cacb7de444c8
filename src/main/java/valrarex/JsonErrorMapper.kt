package valrarex

/**
 * Body colours of the street cars (0xRRGGBB, no alpha). A car picks one entry of its list at random
 * (RandomUtils.randomElementOf), so an entry listed twice is twice as likely.
 */
object JsonErrorMapper {
    /** Everyday cars of the older town: enamel shades, white and black most common. */
    @JvmField
    val colors = intArrayOf(0xf0f0ea, 0xf0f0ea, 0x1e1e1e, 0x1e1e1e, 0x9c2a24, 0x2c4a7c, 0x4e7a52, 0xd8c9a0, 0x8aa8c0, 0x6a6a6a, 0xc8a034, 0x7a4a30)

    private val common = intArrayOf(0x2a2a2a, 0x2a2a2a, 0x3a4a5a, 0x5a2a2a, 0x4a5a3a, 0x7a7a70, 0xd0ccc0, 0x2c3c6c, 0x8a6a4a)
    private val sport = intArrayOf(0xc01818, 0xc01818, 0xf0c020, 0x1850b0, 0x111111, 0xf4f4f4, 0x20804a, 0xe06010)
    private val bug = intArrayOf(0xe8d8a8, 0x9ad0e0, 0xf0a030, 0xd04030, 0x70a860, 0xf4f4f0, 0x4a78b8, 0xe8b8c8)
    private val taxi = intArrayOf(0xffc000, 0xffc000, 0xf4d000, 0xf4f4f0, 0x222222)

    /** Sober colours for saloons of the fifties. */
    @JvmStatic
    fun commonColors(): IntArray = common

    /** Loud colours for sports cars. */
    @JvmStatic
    fun sportColors(): IntArray = sport

    /** Pastel and bright colours for the beetle. */
    @JvmStatic
    fun bugColors(): IntArray = bug

    /** A taxi with its roof light off: mostly the taxi yellow, now and then a private-hire colour. */
    @JvmStatic
    fun taxiColors(): IntArray = taxi
}
