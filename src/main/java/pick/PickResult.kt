package pick

import android.net.Uri
import yo.lib.mp.model.landscape.LandscapeInfo

/** What came back from picking or capturing a landscape image, and what was found out about it. */
class PickResult {
    var success = false
    var uri: Uri? = null
    var fromCamera = false
    var isPhoto = false
    var landscapeInfo: LandscapeInfo? = null
    var isValid = false
    var isRemote = false
    var isContentUri = false
}
