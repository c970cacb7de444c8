package valrarex

/** Where one flower sits on a vehicle body: offset from the body origin, in body units, and its scale. */
class FlowerPlacement(val x: Float, val y: Float, val scale: Float)
