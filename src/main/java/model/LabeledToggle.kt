/*
 * Holds a label and enabled flag, both mutable, plus fixed stamp and opacity.
 */
package model

class LabeledToggle(
    var label: String,
    var enabled: Boolean,
    val stamp: Long,
    val opacity: Float
)
