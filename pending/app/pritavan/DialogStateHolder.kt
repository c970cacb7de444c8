package app.pritavan

import app.widget3.DialogState

/**
 * Holds a dialog state in a var so it can be replaced later.
 */
class DialogStateHolder(var dialogState: DialogState) {
    companion object Companion {}
}
