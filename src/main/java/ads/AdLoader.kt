package ads

/**
 * Loads one ad; what it loaded, or the error, goes to the callbacks it was made with.
 */
interface AdLoader {
    fun load()
}
