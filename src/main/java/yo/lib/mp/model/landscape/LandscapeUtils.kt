package yo.lib.mp.model.landscape

import app.flags.AppBuildInfo
import rs.lib.mp.file.FsFile
import yo.lib.mp.model.Disk
import yo.lib.mp.model.options.GeneralSettings

/**
 * Helpers for naming and locating landscapes made by the user.
 */
object LandscapeUtils {
    data class FindLandscapeNameResult(val name: String, val counter: Long)

    /**
     * Finds the first free landscape name of the form `p<counter>`, counting up from the saved author landscape counter.
     */
    fun findLandscapeName(
        /**
         * The function must return true if the landscape with the given name exists and false if not.
         */
        existenceCheck: Function1<String, Any>
    ): FindLandscapeNameResult? {
        /**
         * Counting starts after the saved counter. The returned counter lets the caller store the
         * new high mark, for example saved 41 gives "p42" if that name is free.
         */
        var id = GeneralSettings.savedAuthorLandscapeCounter
        while (true) {
            id++

            // Give up before the counter overflows.
            if (id >= Long.MAX_VALUE) {
                return null
            }

            val name = "p" + id

            // The callback result is cast to Boolean, so any other return type throws
            // ClassCastException.
            if (!(existenceCheck.invoke(name) as Boolean)) {
                return FindLandscapeNameResult(name, id)
            }
        }
    }

    fun getAuthoredLandscapesDir(): FsFile =
        if (AppBuildInfo.isAndroid() && AppBuildInfo.sdkVersion < 29) {
            FsFile(Disk.getStorageDirPath(1))
        } else {
            // Newer Android versions and other platforms use storage type 6.
            FsFile(Disk.getStorageDirPath(6))
        }
}
