package app.ui

/**
 * What a confirmation dialog shows: nothing while [visible] is false, otherwise [message] with a
 * yes and a no answer.
 */
class ConfirmDialogState(val visible: Boolean, val message: String?)
