package listitems

/**
 * What the location search ends with: the chosen location id (null when nothing was chosen),
 * whether it is to be home, and whether the list of locations was changed on the way.
 */
class SelectionResult(val locationId: String?, val isHome: Boolean, val isModified: Boolean) {
    /** Set when the search was the first home search, which also fixes home. */
    var isInitialHomeSearch = false
}
