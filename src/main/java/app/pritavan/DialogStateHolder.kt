/*
 * Mutable box holding one dialog request, replaceable through dialogState.
 */
package app.pritavan

import uistate.DialogRequest as DialogState

class DialogStateHolder(@JvmField var dialogState: DialogState) {
    companion object Companion {}
}
