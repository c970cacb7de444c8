/*
 * Holds mutable flags for a new or updated landscape, plus its id.
 */
package app.valdero

data class ValdeRoResult(var newLandscape: Boolean = false, var landscapeUpdated: Boolean = false, var landscapeId: String? = null)
