/*
 * Shows an icon popup menu anchored to a view, with up to four location items. Only items whose
 * ids appear in the given model are visible. A click fires selectSignal with the item's position 0
 * to 3, mapped back from its menu item id. Dismissal clears the select listeners, resets state and
 * fires dismissSignal. A second show while a popup is open is ignored.
 */
package app.state

import android.app.Activity
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import app.permission.IconIds as PermissionIconIds
import app.permission.StringIds
import app.permission.ViewIds
import app.resources2.IconIds
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventDispatcher2
import v4.Logger

class LocationMenuController {
    private class MenuItemSpec(
        val itemId: Int,
        val iconRes: Int,
    )

    val dismissSignal = EventDispatcher2()

    @JvmField
    val selectSignal = EventDispatcher()

    /**
     * Each itemId is both the model id matched in show and the position passed to menu.getItem.
     */
    private val menuItemSpecs =
        listOf(
            MenuItemSpec(itemId = 0, iconRes = IconIds.icon57),
            MenuItemSpec(itemId = 1, iconRes = IconIds.icon37),
            MenuItemSpec(itemId = 2, iconRes = PermissionIconIds.iconWarning),
            MenuItemSpec(itemId = 3, iconRes = PermissionIconIds.iconSecondary),
        )

    private var popup: MenuPopupHelper? = null
    private var shown = false

    fun dismiss() {
        popup?.dismiss()
    }

    fun show(
        activity: Activity,
        anchor: View,
        menuViewModel: List<LocationMenuItem>,
    ) {
        if (popup != null) {
            return
        }
        // Throws if shown is still set without a popup.
        check(!shown) { "Already shown" }
        val popupMenu =
            PopupMenu(activity, anchor).apply {
                inflate(StringIds.stringA)
            }
        val menu = popupMenu.menu

        for (spec in menuItemSpecs) {
            val state = menuViewModel.firstOrNull { it.id == spec.itemId }
            val menuItem = menu.getItem(spec.itemId)
            menuItem.setVisible(state != null)
            if (state != null) {
                menuItem.title = state.name
                menuItem.icon = ContextCompat.getDrawable(activity, spec.iconRes)
            }
        }

        // An empty model returns before a popup exists, so shown stays false and nothing appears.
        if (menuViewModel.isEmpty()) return

        popupMenu.setOnMenuItemClickListener { item ->
            val id = indexOfItemId(item.itemId)
            selectSignal.fire(id)
            true
        }

        val popupStyleMenu = popupMenu.menu as MenuBuilder
        val popup =
            MenuPopupHelper(
                activity,
                popupStyleMenu,
                anchor,
            )
        popup.setForceShowIcon(true)
        popup.setOnDismissListener {
            Logger.log("LocationMenuController", "onDismiss")
            // Select listeners are dropped on every dismissal, so callers subscribe again before
            // each show.
            selectSignal.removeAll()
            shown = false
            this.popup = null
            dismissSignal.fire()
        }
        popup.show()
        this.popup = popup
        shown = true
    }

    /**
     * Drops select listeners without dismissing the popup.
     */
    fun reset() {
        selectSignal.removeAll()
    }

    private fun indexOfItemId(id: Int): Int =
        when (id) {
            ViewIds.itemIdF -> 0
            ViewIds.itemIdI -> 1
            ViewIds.viewIdK -> 2
            ViewIds.viewIdC -> 3
            else -> throw IllegalArgumentException("Invalid arg $id")
        }
}
