package location.monitor

import rs.lib.mp.task.Task2

/**
 * One request to a location monitor for the device's position; fix holds the answer, null when
 * none was had.
 */
abstract class LocationTask : Task2() {
    var fix: LocationFix? = null

    /**
     * Keeps a reported fix; a null report leaves the fix had so far.
     */
    fun reportFix(fix: LocationFix?) {
        if (fix != null) {
            this.fix = fix
        }
    }
}
