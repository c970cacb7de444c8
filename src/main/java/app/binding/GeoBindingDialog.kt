/*
 * Builds an AlertDialog where the user picks one of the view model's items with radio buttons, and
 * writes the chosen id into viewModel.selectedId. createDialog first marks each item's isSelected
 * from the current selectedId. It then hands the items to RadioButtonAdapter, and the
 * single-choice click handler moves the mark with selectPosition and updates the view model.
 * Dismissal goes through a lambda that is swapped for the real dismiss only after
 * builder.create(), so dismissOnSelect must be set before createDialog is called.
 */
package app.binding

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import i18n.translate
import app.resources2.DimenIds
import app.resources2.MenuIds
import app.resources2.ViewIds
import app.thumbnail2.LayoutIds
import app.thumbnail2.ViewIds as ThumbnailViewIds
import rs.lib.mp.ui.MenuItem2
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel

class GeoBindingDialog(private val viewModel: GeoLandscapeBindingDialogViewModel, private val activity: Activity) {
    /**
     * When true, the dialog closes on the first selection and no OK-button view is inflated; it is
     * read only inside createDialog, so changing it later does not alter a dialog already built.
     */
    var dismissOnSelect: Boolean = false

    fun createDialog(): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(true)
        builder.setTitle(viewModel.title)

        // Replaced by the real dismiss once the dialog is created
        var dismissDialogAction: () -> Unit = {}
        if (!dismissOnSelect) {
            val view = activity.layoutInflater.inflate(LayoutIds.dialogView, null)
            builder.setView(view)
            val okButton: Button = view.findViewById(ThumbnailViewIds.okButton)
            okButton.text = translate("OK")
            okButton.setOnClickListener(
                object : View.OnClickListener {
                    // The variable is read when the click happens, not when the listener is made,
                    // so by the time the shown dialog can be clicked it already holds the real
                    // dismiss assigned after create().
                    override fun onClick(v: View?) = dismissDialogAction()
                }
            )
        }

        val items = viewModel.items
        for (item in items) {
            // Marks only the item whose id equals the current selectedId, so the matching row is
            // drawn checked; if no id matches, no radio button is checked.
            item.isSelected = item.id == viewModel.selectedId.value
        }

        val adapter =
            RadioButtonAdapter(
                activity,
                MenuIds.radioItem, items
            )

        // The checked position passed here is fixed at 0, while the radio buttons actually drawn
        // follow each item's isSelected in getView.
        builder.setSingleChoiceItems(adapter, 0,
            object : android.content.DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // which indexes the same list the adapter wraps, so it also picks the item
                    // from items below.
                    adapter.selectPosition(which)
                    val item = items[which]
                    viewModel.selectedId.value = item.id
                    if (dismissOnSelect) dismissDialogAction.invoke()
            }
        })

        val result = builder.create()
        // From here on, both the OK button and the selection handler close the dialog through this
        // call.
        dismissDialogAction = { result.dismiss() }

        return result
    }

    private class RadioButtonAdapter(context: Context, textViewResourceId: Int, private val items: List<MenuItem2>) :
        ArrayAdapter<MenuItem2>(context, textViewResourceId, items) {
            /**
             * Sets isSelected on the item at position and clears it on all others, so one item is
             * marked when position is in range; notifyDataSetChanged then redraws the rows.
             */
            fun selectPosition(position: Int) {
            for (i in items.indices) {
                items[i].isSelected = i == position
            }
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var result = convertView
            // Recycled rows are reused; a new row is inflated only when none is given.
            if (result == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                result = inflater.inflate(MenuIds.radioItem, parent, false)
            }
            // Padding is applied on every call, so recycled and new rows look the same.
            val paddingLeft = context.resources.getDimensionPixelSize(DimenIds.itemPaddingLeft)
            val paddingRight = context.resources.getDimensionPixelSize(DimenIds.itemPaddingRight)
            val paddingVertical = context.resources.getDimensionPixelSize(DimenIds.itemPaddingVertical)
            result!!.setPadding(paddingLeft, paddingVertical, paddingRight, paddingVertical)
            val menuItem = checkNotNull(getItem(position))
            val titleTextView = result.findViewById<View>(ViewIds.title) as TextView
            titleTextView.text = menuItem.title
            // A null description becomes an empty string before Html.fromHtml renders any markup
            // it holds.
            val description = menuItem.description?.toString() ?: ""
            val descriptionTextView = result.findViewById<View>(ViewIds.description) as TextView
            @Suppress("DEPRECATION")
            descriptionTextView.text = Html.fromHtml(description)
            // Hides the description line when it is null or empty, so such rows show only the
            // title.
            descriptionTextView.visibility = if (TextUtils.isEmpty(menuItem.description)) View.GONE else View.VISIBLE
            val radioButton = result.findViewById<RadioButton>(ViewIds.radioButton)
            radioButton.isChecked = menuItem.isSelected
            // The radio button neither takes clicks nor focus, so taps reach the list row and its
            // single-choice listener instead of toggling the button alone.
            radioButton.isClickable = false
            radioButton.isFocusable = false
            result.tag = menuItem
            return result
        }
    }

}
