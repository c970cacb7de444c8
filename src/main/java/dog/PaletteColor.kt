package dog

/** One entry of a coat palette: the colour as 0xRRGGBB. */
class PaletteColor(val value: Int)
