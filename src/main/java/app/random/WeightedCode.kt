/*
 * Pairs a weight with code run when weightedChoice picks it.
 */
package app.random

class WeightedCode(val probability: Float, val code: () -> Any)
