package dialog

/**
 * A yes/no question that a view model hands to its screen: the message, and what to run on each
 * answer. [confirmed] is the flag the request was made with.
 */
open class ConfirmDialog(val confirmed: Boolean = false) {
    var message: String? = null

    var onConfirm: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null
    var onDismiss: (() -> Unit)? = null

    var positiveAction: (() -> Unit)? = null
    var negativeAction: (() -> Unit)? = null
}
