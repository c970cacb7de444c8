package uistate

import yo.viewmodel.DialogListItem

/**
 * What a view model wants a dialog to show: whether it is shown, its message, and the rows of
 * a list dialog ([items]) or of a choice dialog ([options]).
 */
open class DialogRequest @JvmOverloads constructor(@JvmField var visible: Boolean = false) {
    @JvmField
    var message: String? = null

    @JvmField
    var items: Array<DialogListItem>? = null

    @JvmField
    var options: Array<DialogListItem>? = null
}
