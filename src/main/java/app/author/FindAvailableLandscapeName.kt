/*
 * Searches for the first free landscape name of the form "p<number>" in a storage picked by
 * createStorage, and exposes the name as result and its number as foundNumber.
 */
package app.author

import app.storage.LandscapeStorage2
import app.core.Log2 as Log
import rs.lib.mp.RsError
import rs.lib.mp.task.ResultTask
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.storage.YoStorage

/**
 * Finds the name of the landscape to save.
 */
class FindAvailableLandscapeName(
    private val landscapeStorage: LandscapeDirStorage
) : ResultTask<String>() {
    override var result: String? = null

    var foundNumber: Long = 0L
        private set

    /**
     * Starts after the saved counter and skips taken names, e.g. counter 4 with p5 taken gives
     * "p6" and 6. An exception from exists stops the search with no result, which ends in
     * errorFinish.
     */
    override fun doRun() {
        var number = GeneralSettings.savedAuthorLandscapeCounter
        for (i in number + 1 until Long.MAX_VALUE) {
            try {
                val landscapeName = "p$i"
                if (landscapeStorage.exists(landscapeName)) continue
                result = landscapeName
                foundNumber = i
            } catch (e: Exception) {
                Log.error(e)
            }
            break
        }
        if (result == null) {
            val error = RsError("FindAvailableLandscapeName", "Problem finding available name")
            errorFinish(error)
            return
        }
    }


    companion object Factory {
        /**
         * A nonzero number always selects file storage; for zero, initialized SAF storage is
         * preferred, and constructors may throw when the directory is unreachable.
         */
        fun createStorage(number: Int): LandscapeDirStorage {
            if (number != 0) {
                return FileLandscapeStorage(number)
            }
            return if (LandscapeStorage2.isSafAvailable()) {
                if (YoStorage.landscapeStorage.isInitialized()) {
                    SafLandscapeStorage()
                } else {
                    // a fallback code path if saf is available but not initialized
                    FileLandscapeStorage(6)
                }
            } else {
                FileLandscapeStorage(1)
            }
        }
    }
}
