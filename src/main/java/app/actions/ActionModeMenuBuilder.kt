package app.actions

import android.content.Context
import android.graphics.Color
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.content.ContextCompat
import app.android.DrawableUtils
import app.pritavan.ActionModeState
import app.resources2.ColorIds

/**
 * Adds action mode menu items whose title, icon and visibility come from ActionModeState.
 */
object ActionModeMenuBuilder {
    /**
     * Create menu item and add it to the menu.
     *
     * @param context  context to build menu item.
     * @param menu     menu to add menu item to.
     * @param actionModeState  action mode state.
     * @param menuItem menu item ID.
     * @return menu item instance.
     */
    fun addMenuItem(context: Context, menu: Menu, actionModeState: ActionModeState, menuItem: Int): MenuItem {
        val menuAction = actionModeState.findAction(menuItem)
        // Every item gets order 1, so items appear in the order they are added.
        val item = menu.add(0, menuItem, 1, menuAction.title)
        val iconRes = ActionIconMapper.getActionIcon(menuItem)
        val icon = DrawableUtils.getTintedDrawable(context, iconRes, Color.WHITE)
        item.icon = icon
        item.isVisible = actionModeState.actions.containsId(menuItem)
        // A white icon, always shown as an action, suits the action bar.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return item
    }

    /**
     * Create menu item and add it to the menu.
     *
     * @param context  context to build menu item.
     * @param menu     menu to add menu item to.
     * @param actionModeState  action mode state.
     * @param menuItem menu item ID.
     * @return menu item instance.
     */
    fun addTintedMenuItem(context: Context, menu: Menu, actionModeState: ActionModeState, menuItem: Int): MenuItem {
        val menuAction = actionModeState.findAction(menuItem)
        val item = menu.add(0, menuItem, 1, menuAction.title)
        val iconRes = ActionIconMapper.getActionIcon(menuItem)
        val tintColor = ContextCompat.getColor(context, ColorIds.color02)
        val icon = DrawableUtils.getTintedDrawable(context, iconRes, tintColor)
        item.icon = icon
        item.isVisible = actionModeState.actions.containsId(menuItem)
        // Items that are never shown as actions go to the overflow menu, so their icon is tinted
        // with color02 instead of white.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return item
    }

    /**
     * Enable optional icons for the menu.
     *
     * @param menu menu to enable optional icons to.
     */
    fun enableOptionalIcons(menu: Menu) {
        // Overflow icons are shown only when the menu is a MenuBuilder; for any other Menu this
        // does nothing.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
    }
}
