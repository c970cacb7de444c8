/*
 * Builds and shows a cancelable AlertDialog from the inherited WidgetItem fields each time refresh
 * runs. It adds a positive button from icon and a neutral button from background, but only when
 * they are non-null. Each button runs its item's callback first and dismisses only if enabled is
 * true. Every dismissal reports this item to source.
 */
package dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import promo.WidgetItem

class AlertDialog2(private val context: Context) : WidgetItem() {
    override fun refresh() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle(title)
                .setMessage(description)
                .setCancelable(true)
        val positiveItem = icon
        val neutralItem = background
        if (positiveItem != null) {
            builder.setPositiveButton(positiveItem.text) { dialog: DialogInterface, which: Int ->
                positiveItem?.callback?.invoke()
                if (positiveItem?.enabled == true) {
                    dialog.dismiss()
                }
            }
        }
        if (neutralItem != null) {
            builder.setNeutralButton(neutralItem.text) { dialog: DialogInterface, which: Int ->
                neutralItem?.callback?.invoke()
                if (neutralItem?.enabled == true) {
                    dialog?.dismiss()
                }
            }
        }
        val dialog: Dialog = builder.create()
        dialog.setOnDismissListener { _ ->
            source?.invoke(this)
        }
        // Outside-touch cancelling follows the inherited isVisible flag.
        dialog.setCanceledOnTouchOutside(isVisible)
        dialog.show()
    }

}
