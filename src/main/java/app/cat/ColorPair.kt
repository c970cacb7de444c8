/*
 * Pairs a body color with a stripe color; -1 means no stripe.
 */
package app.cat

class ColorPair(
    val bodyColor: Int,
    val stripeColor: Int = -1
)
