package app.author

/**
 * A folder of landscapes that can tell whether a landscape of a given name is already stored in
 * it, so a new landscape gets a name that is free.
 */
interface LandscapeDirStorage {
    fun exists(landscapeName: String): Boolean
}
