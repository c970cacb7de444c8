/*
 * Tells DiffUtil how two CategoryViewItem lists differ, treating every entry as a LandscapeItem.
 */
package app.diffing

import androidx.recyclerview.widget.DiffUtil
import app.pritavan.CategoryViewItem
import app.pritavan.LandscapeItem

class ListDiffCallback(
	private val old: CategoryViewItem,
	private val new: CategoryViewItem,
) : DiffUtil.Callback() {
	override fun getOldListSize(): Int {
		return old.items.size
	}

	override fun getNewListSize(): Int {
		return new.items.size
	}

	override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
		// A change in showThumbnails marks every pair as different, so DiffUtil treats all rows as
		// replaced.
		if (old.showThumbnails != new.showThumbnails) {
			return false
		}

		val oldItem = old.items[oldItemPosition] as LandscapeItem
		val newItem = new.items[newItemPosition] as LandscapeItem

		// Identity is name plus isFcOnly, so a change to isFcOnly counts as a removal and an
		// insertion, not an update.
		return oldItem.name == newItem.name && oldItem.isFcOnly == newItem.isFcOnly
	}

	override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
		if (old.showThumbnails != new.showThumbnails) {
			return false
		}

		val oldItem = old.items[oldItemPosition] as LandscapeItem
		val newItem = new.items[newItemPosition] as LandscapeItem

		// Whether the contents changed depends on LandscapeItem's equals.
		return oldItem == newItem
	}
}
