/*
 * Pairs a label with an optional callback, and enabled is fixed at true.
 */
package promo

class PromoAction(val text: String, val callback: (() -> Unit)? = null) {
    val enabled: Boolean = true
}
