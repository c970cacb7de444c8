/*
 * Shows a dialog fragment that lists the add-menu items held in the view model's dialog state,
 * each with a tinted icon and its text, and passes the chosen item to the view model. The
 * PritaVanViewModel is taken from the parent fragment, so this fragment shares the parent's
 * instance. It must be assigned in doCreateDialog before any tap handler reads it. The item array
 * is read once, when the dialog is created, and a null list fails at once with
 * IllegalStateException.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.activity.BaseDialogFragment
import app.android.DrawableUtils
import yo.host.ui.landscape.LandscapeViewModelFactory
import app.pritavan.DialogStateHolder
import app.pritavan.PritaVanViewModel
import app.resources2.ColorIds
import app.resources2.MenuIds
import app.resources2.ViewIds
import app.thumbnail2.DrawableIds
import yo.viewmodel.DialogListItem

class ItemPickerFragment : BaseDialogFragment() {
	override fun doCreateDialog(savedInstanceState: Bundle?): Dialog {
		// Scoping to requireParentFragment() returns the parent's existing view model instead of a
		// new one, and it throws if this fragment has no parent.
		viewModel = ViewModelProvider(
			requireParentFragment(),
			LandscapeViewModelFactory.create()
		).get(PritaVanViewModel::class.java)
		val alertDialog = AlertDialog.Builder(requireActivity())
		val items = checkNotNull(viewModel.addButtonsState.value.dialogState.items)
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
				if (convertView == null) {
					convertView = this@ItemPickerFragment.layoutInflater.inflate(
						MenuIds.dialogListItem, parent, false
					)
				}
				checkNotNull(convertView)
				val item = getItem(i) as DialogListItem
				val icon = convertView.findViewById<ImageView>(ViewIds.icon)
				icon.setImageDrawable(DrawableUtils.getTintedDrawableFromColorRes(
					parent.context,
					mapIndexToIcon(item.id),
					ColorIds.iconTint
				))
				val label = convertView.findViewById<TextView>(ViewIds.text)
				label.text = item.text
				return convertView
			}
		}
		alertDialog.setSingleChoiceItems(adapter, -1) { di1: DialogInterface, i: Int ->
			onItemChosen(
				this, items, di1, i
			)
		}

		return alertDialog.create()
	}

	/**
	 * Here the icon comes from item ids 0 to 2. Any other id throws Error rather than an Exception
	 * subclass.
	 */
	private fun mapIndexToIcon(index: Int): Int {
		return when (index) {
			0 -> DrawableIds.firstAddMenuIcon
			1 -> DrawableIds.secondAddMenuIcon
			2 -> DrawableIds.thirdAddMenuIcon
			else -> throw Error("item $index unknown")
		}
	}

	private lateinit var viewModel: PritaVanViewModel

	companion object {
		/**
		 * This handler lives in the companion object, so it reaches the view model through the
		 * fragment passed in.
		 */
		private fun onItemChosen(
			fragment: ItemPickerFragment,
			items: Array<DialogListItem>,
			di1: DialogInterface, i:
			Int
		) {
			di1.dismiss()
			fragment.viewModel.onMenuItemClick(items[i])
		}
	}
}
