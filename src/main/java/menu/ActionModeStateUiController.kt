/*
 * Mirrors an ActionModeState onto the activity's support action mode. A started state opens the
 * mode if none exists, or else invalidates it so items are re-prepared. A stopped state finishes
 * it. The mode is stored when it is created and cleared when it is finished. Item clicks and the
 * mode's destruction are forwarded to the optional `callback`.
 */
package menu

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import app.core.Log2
import app.pritavan.ActionModeState
import app.thumbnail2.StringIds
import app.thumbnail2.ViewIds

class ActionModeStateUiController(private val activity: AppCompatActivity) {
    /**
     * May be null; clicks and close events are then dropped.
     */
    var callback: MenuActionListener? = null
    private var actionMode: ActionMode? = null

    fun clearCallback() {
        callback = null
    }

    private fun finishActionMode() {
        // Does nothing when no mode is open, so repeated stop states are harmless.
        val mode = actionMode ?: return
        mode.finish()
        actionMode = null
    }

    private fun startActionMode(actionModeState: ActionModeState) {
        Log2.info(TAG, "startActionMode")
        activity.startSupportActionMode(object : ActionMode.Callback {
            override fun onDestroyActionMode(mode: ActionMode) {
                Log2.info(TAG, "onDestroyActionMode")
                callback?.onMenuClosed()
            }

            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                mode.menuInflater.inflate(StringIds.stringId2, menu)
                // The mode is stored here, not from the return value of `startSupportActionMode`,
                // so later state changes can invalidate or finish it.
                actionMode = mode
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                // Each of the four items is shown only if its action code is in the state's
                // `actions`, and it takes that action's title. The state read here is the one
                // captured when the mode was started.
                val flagMenuItem = menu.findItem(ViewIds.viewId29)
                val flagNewMenuItem = menu.findItem(ViewIds.viewId31)
                val flagMyPhotoItem = menu.findItem(ViewIds.viewId33)
                val flagEraseMenuItem = menu.findItem(ViewIds.viewId27)
                flagEraseMenuItem.setVisible(actionModeState.actions.contains(4096))
                flagEraseMenuItem.setTitle(ActionModeState.getActionTitle(4096))
                flagMenuItem.setVisible(actionModeState.actions.contains(268435456))
                flagMenuItem.setTitle(ActionModeState.getActionTitle(268435456))
                flagNewMenuItem.setVisible(actionModeState.actions.contains(1))
                flagNewMenuItem.setTitle(ActionModeState.getActionTitle(1))
                flagMyPhotoItem.setVisible(actionModeState.actions.contains(16))
                flagMyPhotoItem.setTitle(ActionModeState.getActionTitle(16))
                return false
            }

            override fun onActionItemClicked(mode: ActionMode, menuItem: MenuItem): Boolean {
                // The clicked item is turned into flags by `MenuItemFlags` and passed on to the
                // callback.
                val flags = MenuItemFlags.getModifierFlags(menuItem)
                Log2.info(TAG, "onActionItemClicked: " + flags)
                callback?.onAction(flags)
                return true
            }
        })
    }

    fun onActionModeStateChanged(actionModeState: ActionModeState) {
        val myActionMode = actionMode
        Log2.info(TAG, "onActionModeStateChanged: myActionMode=" + myActionMode + ", state changed to " + actionModeState)
        if (!actionModeState.started) {
            finishActionMode()
        } else if (myActionMode == null && actionModeState.started) {
            startActionMode(actionModeState)
        } else if (myActionMode != null && actionModeState.started) {
            myActionMode.invalidate()
        }
    }

    companion object {
        private const val TAG = "ActionModeStateUiController"
    }
}
