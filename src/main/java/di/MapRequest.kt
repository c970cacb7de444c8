package di

import app.util2.ArgsBundle

/** A request to open another screen for a result: the request code and the arguments to pass. */
class MapRequest @JvmOverloads constructor(var requestCode: Int = 0, var args: ArgsBundle? = null) {
    /** The request code, read as the kind of request. */
    val type: Int
        get() = requestCode
}
