/*
 * Finds the EditStep whose id matches, throwing when none does.
 */
package app.valdero

fun fromId(id: String): EditStep {
    return checkNotNull(EditStep.values().find { it.getId() == id })
}
