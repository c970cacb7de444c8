package rs.lib.mp

import i18n.Strings

/**
 * General RS exception
 */
open class RsError : Exception {

    companion object

    var errorId: String? = null
        private set
    var errorMessage: String? = null
        private set
    var internalDetails: String? = null
    /** What sort of failure this is, e.g. "InternetAccessLock"; null when not told. */
    var kind: String? = null
    private var linkText: String? = null
    private var linkUrl: String? = null
    lateinit var constructionStack: Exception

    /**
     * The cause is always null here, and the internal details are set only after the main
     * constructor has run.
     */
    constructor(id: String, message: String?, internalDetails: String?) : this(id, null as Throwable?, message) {
        this.internalDetails = internalDetails
    }

    constructor(id: String, e: Throwable?, message: String? = null) : super(message, e) {
        errorId = id
        errorMessage = message
        // Records the stack at the point of construction, which can differ from where the error is
        // thrown.
        constructionStack = Exception()
    }

    constructor(exception: Throwable, message: String?) : this("error", exception, message)

    // The argument becomes the internal details; the message is the localized "Error"
    constructor(message: String?) : this("error", Strings.get("Error"), message)

    constructor(id: String, message: String?) : this(id, message, null)

    constructor(error: RsError) : super(error.cause) {
        copyFrom(error)
    }

    /**
     * Copies the id, message and internal details only; link text and URL are left as they are.
     */
    fun copyFrom(error: RsError) {
        this.errorId = error.errorId
        this.errorMessage = error.errorMessage
        this.internalDetails = error.internalDetails
    }

    /** Sets the internal details, the text for logs and reports that the user does not see. */
    fun setDetails(details: String?) {
        internalDetails = details
    }

    fun setLink(linkText: String, linkUrl: String) {
        this.linkText = linkText
        this.linkUrl = linkUrl
    }

    override fun toString(): String {
        var result = "id=$errorId, message=$errorMessage\""
        if (internalDetails != null) {
            result += "\ninternal...\n$internalDetails"
        }
        return result
    }

    /**
     * Appends a line to the internal details.
     */
    fun addDetails(text: String) {
        val details = internalDetails
        internalDetails = if (details.isNullOrEmpty()) text else details + "\n" + text
    }
}
