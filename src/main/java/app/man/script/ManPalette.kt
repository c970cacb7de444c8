package app.man.script

/**
 * Colours a man's appearance is drawn from (0xRRGGBB, no alpha). The appearance builders pick one
 * entry at random (ColorUtil.pickRandom), so an entry listed twice is twice as likely.
 */
object ManPalette {
    /** Coats and jackets: muted, dark cloth. */
    val clothesColors = intArrayOf(0x2b2b2b, 0x2b2b2b, 0x3b3f4a, 0x4a3a2c, 0x5b4636, 0x2f3b52, 0x445044, 0x6b6257, 0x7a2e2e, 0x1f2a3a)
    val pantsColors = intArrayOf(0x222222, 0x222222, 0x333840, 0x3d3428, 0x4c4c4c, 0x2a3346, 0x5a5148)
    val shoeColors = intArrayOf(0x111111, 0x111111, 0x2a1d14, 0x3b2a1e, 0x4a3b2e)
    val summerShoeColors = intArrayOf(0x8a6a4a, 0xb08d66, 0xe8e4dc, 0x5b3d26, 0x222222)
    val hatColors = intArrayOf(0x2b2b2b, 0x4a3b2e, 0x6b5a48, 0x3b4a5a, 0x7a6a55, 0x555555)
    /** Felt hats and bowlers for a suit. */
    val formalHatColors = intArrayOf(0x111111, 0x111111, 0x2b2b2b, 0x3a2f28)
    /** Knitted caps for the cold. */
    val warmHatColors = intArrayOf(0xa82a2a, 0x2a5aa8, 0xe0c040, 0x3a8a4a, 0xf0f0f0, 0x7a3a8a)
    val militaryColors = intArrayOf(0x4b5320, 0x556b2f, 0x5a5a3c, 0x3c4a2a)
    val scarfColors = intArrayOf(0xb02020, 0x2040a0, 0xe8c840, 0x208040, 0xeeeeee, 0x884488, 0xe07020)
    val bowTieColors = intArrayOf(0x111111, 0x7a1010, 0x10207a, 0x8a7a20)
    val sockColors = intArrayOf(0xeeeeee, 0x222222, 0xa83030, 0x3050a8, 0x808080)
    val summerShirtColors = intArrayOf(0xf4f4f4, 0xf4f4f4, 0x9ac4e8, 0xf0d890, 0xe89a9a, 0xa8d8a0, 0x6a8ab8)
    val stripeColors = intArrayOf(0x1a2a5a, 0xb02020, 0x222222, 0x208040)
    val suitColors = intArrayOf(0x1c1c1c, 0x2a2f3a, 0x3a3a3a, 0x4a4036, 0x26324a)
    /** Natural hair, dark to fair, with grey for older men. */
    val hairColors = intArrayOf(0x1a1410, 0x1a1410, 0x3b2a1c, 0x5a3e26, 0x8a6440, 0xc8a060, 0x9a4a24, 0xa0a0a0, 0xdedede)
    /** Small items: bags, cases, umbrellas. */
    val extraColors = intArrayOf(0x3b2a1e, 0x111111, 0x6a4a2a, 0x2a3a5a, 0x8a1a1a)
}
