package rs.lib.mp.ad

import i18n.Strings
import rs.lib.mp.RsError

/**
 * An error loading an Ad
 */
class AdLoadError(errorCode: Int = -1) : RsError("error", Strings.get("Error")) {
    /**
     * Stays -1 unless a code is passed; the id is always "error".
     */
    var errorCode = errorCode
        private set
}
