package di

import app.util2.ArgsBundle

/**
 * An activity result as the view models see it: the request code, the result code (mapped by
 * ResultCodes), and what the result intent carried.
 */
class IntentHolder(val requestCode: Int, val resultCode: Int) {
    @JvmField var data: String? = null
    var mimeType: String? = null

    @get:JvmName("args")
    var args: ArgsBundle = ArgsBundle()

    /** The result code, read as the action the result stands for. */
    val actionCode: Int
        get() = resultCode

    /** The MIME type of the returned data. */
    val type: String?
        get() = mimeType

    fun getArgs(): ArgsBundle = args

    /** The same result under another action (result) code. */
    fun copyWithAction(action: Int): IntentHolder {
        val copy = IntentHolder(requestCode, action)
        copy.data = data
        copy.mimeType = mimeType
        copy.args = args
        return copy
    }
}
