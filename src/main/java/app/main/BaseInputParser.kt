package app.main

/**
 * What a launch asks the window for, as a parser reads it from its input: the location, the
 * local date and time to show (0 means unset), whether to go live, a document to open, and
 * whether it was a plain launch that asks for nothing.
 */
abstract class BaseInputParser {
    var locationId: String? = null
    var date: Long = 0L
    var time: Long = 0L
    var live = false
    var isDefault = true

    /** The uri of a landscape or picture the launch opens, once the window is ready. */
    var pendingInput: String? = null

    protected fun handleUri(uri: String?) {
        pendingInput = uri
    }

}
