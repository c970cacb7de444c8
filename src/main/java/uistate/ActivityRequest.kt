package uistate

import app.util2.ArgsBundle

/**
 * A request from a view model to its screen to open an activity: the request code tells which
 * one, with its arguments or the URL to open where it needs them.
 */
class ActivityRequest {
    var requestCode: Int = 0
    var args: ArgsBundle? = null
    var url: String? = null
}
