/*
 * Builds a single-choice AlertDialog whose rows each show a tinted icon and the text of one
 * DialogListItem. The adapter inflates a row only when no recycled view is passed, and it picks
 * the icon from the item's id. When a row is tapped, the dialog is dismissed and the callback
 * receives that item's id rather than its row index.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.android.DrawableUtils
import app.resources2.ColorIds
import app.resources2.IconIds
import app.resources2.MenuIds
import app.resources2.ViewIds
import app.thumbnail2.DrawableIds
import yo.lib.mp.model.mp.R
import yo.viewmodel.DialogListItem

object DialogFactory {
	@JvmStatic
	fun createChoiceDialog(
		activity: Activity,
		items: Array<DialogListItem>,
		callback: (Int) -> Unit,
	): AlertDialog {
		val alertDialog = AlertDialog.Builder(activity)
		val adapter = object : BaseAdapter() {
			override fun getCount(): Int {
				return items.size
			}

			override fun getItem(position: Int): Any {
				return items[position]
			}

			override fun getItemId(position: Int): Long {
				return position.toLong()
			}

			override fun getView(
				i: Int, view: View?, parent: ViewGroup
			): View {
				var convertView = view
				// A recycled row is reused as it is; only a missing row is inflated, and it is not
				// attached to the parent.
				if (convertView == null) {
					convertView = activity.layoutInflater.inflate(
						MenuIds.dialogListItem, parent, false
					)
				}
				checkNotNull(convertView)
				val item = getItem(i) as DialogListItem
				val icon = convertView.findViewById<ImageView>(ViewIds.icon)
				icon.setImageDrawable(DrawableUtils.getTintedDrawableFromColorRes(
					parent.context,
					mapActionToIcon(item.id),
					ColorIds.iconTint
				))
				val label = convertView.findViewById<TextView>(ViewIds.text)
				label.text = item.text
				return convertView
			}
		}
		// Passing -1 as the checked item leaves no row preselected.
		alertDialog.setSingleChoiceItems(adapter, -1) { di1: DialogInterface, i: Int ->
			onChoiceSelected(
				callback, items, di1, i
			)
		}
		return alertDialog.create()
	}

	/**
	 * Each known action id maps to one drawable. Any other id throws IllegalArgumentException
	 * while the row view is being built.
	 */
	fun mapActionToIcon(action: Int): Int {
		return when (action) {
			1 -> DrawableIds.action1Icon
			2 -> IconIds.icon42
			16 -> R.drawable.ic_share_grey600_24dp
			256 -> DrawableIds.action256Icon
			4096 -> IconIds.icon43
			65536 -> DrawableIds.action65536Icon
			1048576 -> DrawableIds.action1048576Icon
			16777216 -> DrawableIds.action16777216Icon
			268435456 -> DrawableIds.action268435456Icon
			else -> throw IllegalArgumentException("Unknown action id")
		}
	}

	private fun onChoiceSelected(
		callback: (Int) -> Unit,
		items: Array<DialogListItem>,
		di: DialogInterface,
		itemIndex: Int
	) {
		// The dialog is dismissed before the callback runs, so the callback runs with the dialog
		// already closing.
		di.dismiss()
		callback.invoke(items[itemIndex].id)
	}
}
