package app.landscape.transfer

/**
 * What a folder import brought in: landscapes for the author's own folder ("my"), for the
 * imported folder, or both.
 */
class ImportResult(private val hasMy: Boolean, private val hasImported: Boolean) {
    /** Landscapes went into the author's folder, shown under the "author" category. */
    fun hasAuthor(): Boolean = hasMy

    /** Landscapes went into the imported folder, shown under the "recent" category. */
    fun hasRecent(): Boolean = hasImported

    override fun toString(): String = "ImportResult(hasAuthor=$hasMy, hasRecent=$hasImported)"
}
