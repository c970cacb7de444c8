package requests

import app.util2.ArgsBundle

/** A request to navigate to another screen: which one (code), the data item and the arguments. */
class NavigationRequest @JvmOverloads constructor(@JvmField var code: Int = 0, @JvmField var args: ArgsBundle? = null) {
    /** The code, under the name the senders use. */
    var type: Int
        get() = code
        set(value) {
            code = value
        }

    var data: String? = null

    /** A web page to open instead of a screen. */
    @JvmField
    var url: String? = null

    /** The code, under the name the screens' result handling uses. */
    var requestCode: Int
        get() = code
        set(value) {
            code = value
        }

    fun copy(): NavigationRequest = NavigationRequest(code, args).also { it.data = data; it.url = url }
}
