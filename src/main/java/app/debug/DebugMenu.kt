/*
 * Builds and shows a developer-only list dialog whose rows come from a view model, and runs a
 * debug action when a row is tapped: logging state, overriding server names, resetting purchases,
 * clearing caches or starting test flows. DebugMenu creates the dialog on the first show() and
 * reuses it afterwards. ItemClickListener gets the menu, the dialog and the fragment, and
 * dispatches on each row's string id. Server edits go through showServerEditor, which fills the
 * field from the current override or config, then through saveServerOverride, which writes the
 * value back. Several actions are posted to the main window's thread controller instead of running
 * inside the click callback.
 */
package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.activity.DebugMenu as DebugMenuViewModel
import app.activity.MenuAdapter
import app.resources2.MenuIds
import app.resources2.ViewIds as ResourceViewIds
import app.android.DeviceInfo
import app.android.DeviceUtils
import app.flags.AppBuildInfo
import app.startup.Host
import app.quasarel.QuasaRelBase
import v4.AppContext
import v4.Logger
import rs.lib.mp.file.FileUtils
import i18n.Strings
import app.core.Log2
import rs.lib.mp.pixi.DisplayUtil
import yo.app.R
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.server.YoServer
import yo.tv.TvFragment
import app.activity.NamedItem as SimpleMenuItem
import java.io.File

class DebugMenu(private val host: OverflowMenuController) {
  /**
   * Set on the first show() and reused afterwards, so the rows are loaded once for each DebugMenu
   * instance and are not refreshed on later opens.
   */
  private var dialog: AlertDialog? = null
  /**
   * Scoped to host.fragment, so the view model lives as long as the fragment, not as long as this
   * menu object.
   */
  private val viewModel = ViewModelProvider(host.fragment).get(DebugMenuViewModel::class.java)

  val mainWindow: QuasaRelBase
    get() = host.fragment.mainWindow

  private val activity: Activity
    get() = mainWindow.hostActivity

  /**
   * Deletes three places: the landscape cache path, and an "appdata" folder in both the files
   * directory and the device cache directory. Only the result of the first deletion is logged.
   */
  private fun cleanLandscapeCache() {
    val context: Context = AppContext.getInstance().getContext()
    val dir = File(LandscapeServer.cachePath)
    val result = FileUtils.deleteDirectory(dir)
    Logger.e("cleanLandscapeCache(), after deleteDirectory(), dir=" + dir + ", result=" + result)
    FileUtils.deleteDirectory(File(context.filesDir, "appdata"))
    FileUtils.deleteDirectory(File(DeviceUtils.getCacheDirectory(context), "appdata"))
    Toast.makeText(activity, "Cache cleaned", Toast.LENGTH_SHORT).show()
  }

  /**
   * Items are reloaded before the adapter is built, so the list shows the state at creation time.
   * The listener is attached after create() because it needs the dialog instance to dismiss it.
   */
  private fun createDialog(): AlertDialog {
    val context = host.fragment.requireContext()
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view = inflater.inflate(MenuIds.menuDialog, null)
    viewModel.reloadItems()

    val builder = AlertDialog.Builder(context)
    builder.setView(view)
    val dialog = builder.create()
    val fragment = host.fragment
    val listView = view.findViewById<View>(R.id.list) as ListView
    listView.adapter = MenuAdapter(context, MenuIds.menuItem, ResourceViewIds.menuItemText, viewModel.getItems().toTypedArray())
    listView.onItemClickListener = ItemClickListener(listView, this, dialog, fragment)
    return dialog
  }

  /**
   * Each flag is written only when it is currently set, and the trial is discarded only while
   * active. checkNotNull throws IllegalStateException if there is no billing model.
   */
  private fun discardUnlimitedSubscription() {
    val licenseManager = YoModel.licenseManager
    val billingModel = checkNotNull(licenseManager.billingModel)
    if (billingModel.isUnlimitedSubscribed) {
      billingModel.isUnlimitedSubscribed = false
    }
    if (billingModel.isUnlockedForPeople) {
      billingModel.isUnlockedForPeople = false
    }
    if (licenseManager.isTrial()) {
      licenseManager.discardTrial()
    }
  }

  /**
   * The id must be serverKey or mapServerKey; any other id throws before a dialog is built.
   */
  private fun showServerEditor(id: String, title: String) {
    val builder = AlertDialog.Builder(activity)
    builder.setTitle(title)

    val input = EditText(activity)
    input.inputType = InputType.TYPE_CLASS_TEXT

    val serverName = when (id) {
      DebugMenuViewModel.serverKey -> DebugOptions.yoServerName ?: YoServer.serverName
      DebugMenuViewModel.mapServerKey -> {
        DebugOptions.mapServerName ?: run {
          // Strip the scheme and the root domain to get the bare server name
          var name = checkNotNull(YoModel.remoteConfig.forecaRadarBaseUrl)
          val i = name.indexOf("://")
          if (i != -1) {
            name = name.substring(i + 3)
          }
          val i1 = name.indexOf("." + YoModel.rootDomain)
          if (i1 != -1) {
            name = name.substring(0, i1)
          }
          name
        }
      }
      else -> throw IllegalStateException("Unexpected id=$id")
    }

    input.setText(serverName)
    builder.setView(input)

    // The field's text is read when OK is pressed, not when the dialog is built.
    fun onServerEditorConfirmed(dialog: DialogInterface, which: Int) {
      saveServerOverride(id, input.text.toString())
    }
    builder.setPositiveButton("OK", ::onServerEditorConfirmed)

    fun onServerEditorCancelled(dialog: DialogInterface, which: Int) {
      dialog.cancel()
    }
    builder.setNegativeButton(Strings.translate("Cancel"), ::onServerEditorCancelled)

    val dialog = builder.create()
    // The window exists once create() has run. This asks the keyboard to appear as soon as the
    // dialog opens.
    checkNotNull(dialog.window).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    dialog.show()

    fun onServerEditorFocusChanged(view: View, hasFocus: Boolean) {
      // Posting to the view defers the keyboard toggle until the current focus change has been
      // handled.
      view.post {
        toggleSoftInput(hasFocus, view)
      }
    }
    input.onFocusChangeListener = View.OnFocusChangeListener(::onServerEditorFocusChanged)
    input.requestFocus()
  }

  /**
   * An empty field becomes null, which clears the override. For the main server, YoServer then
   * falls back to "android1"; for the map server, only the override is cleared.
   */
  private fun saveServerOverride(id: String, text: String) {
    val serverName = if (text == "") null else text
    if (id == DebugMenuViewModel.serverKey) {
      DebugOptions.yoServerName = serverName
      YoServer.serverName = serverName ?: "android1"
    } else if (id == DebugMenuViewModel.mapServerKey) {
      DebugOptions.mapServerName = serverName
    }
  }

  private fun toggleSoftInput(show: Boolean, view: View) {
    val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    if (show) {
      inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    } else {
      inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
  }

  fun show() {
    // The first call creates and caches the dialog; later calls show the same dialog again.
    val d = dialog ?: createDialog().also { dialog = it }
    d.show()
  }

  /**
   * Holds the dialog so it can dismiss it, and the fragment for test actions.
   */
  class ItemClickListener(
    private val listView: ListView,
    private val debugMenu: DebugMenu,
    private val dialog: AlertDialog,
    private val fragment: MainFragment
  ) : AdapterView.OnItemClickListener {

    private fun dumpMemory() {
      System.gc()
      Logger.e(AppBuildInfo.memoryInfo)
    }

    private fun dumpOptions() {
      // Posted to the thread controller, so the options are read and logged on that thread.
      debugMenu.mainWindow.threadController.post {
        Logger.e(YoModel.options.toString())
      }
    }

    private fun dumpSpriteTree() {
      debugMenu.mainWindow.threadController.post {
        // If the stage is null, this throws on the thread controller's thread, not in the click
        // handler.
        val weatherStage = checkNotNull(debugMenu.mainWindow.glView.stage)
        Logger.e(DisplayUtil.describe(weatherStage))
      }
    }

    /**
     * Actions that open another dialog or change state dismiss this menu. Logging and gc actions
     * leave it open, so several can be run in a row.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
      val item = listView.adapter.getItem(position) as SimpleMenuItem
      val menuId = item.id

      // YoServer
      if (menuId == DebugMenuViewModel.serverKey) {
        debugMenu.showServerEditor(DebugMenuViewModel.serverKey, "yoserver URL")
        dialog.dismiss()
      }

      // MapServer
      if (menuId == DebugMenuViewModel.mapServerKey) {
        debugMenu.showServerEditor(DebugMenuViewModel.mapServerKey, "Map server URL")
        dialog.dismiss()
      }

      // Select Server Domain
      if (menuId == DebugMenuViewModel.rootDomainKey) {
        val activity = debugMenu.host.activity
        ServerDomainDialog.showServerDialog(activity)
        dialog.dismiss()
      }

      // Show Time Swipe Tutorial
      if (menuId == "timeSwipeTutorial") {
        // Here dismiss runs inside the posted block, so the menu closes only after
        // windowFeature.start() has run on that thread.
        debugMenu.mainWindow.threadController.post {
          debugMenu.mainWindow.windowFeature.start()
          dialog.dismiss()
        }
      }

      when (menuId) {
        "dumpOptions" -> dumpOptions()
        "dumpSpriteTree" -> dumpSpriteTree()
        "dumpDeviceInfo" -> Log2.i(DeviceInfo.getDeviceSummary())
        "discardUnlimited" -> {
          debugMenu.discardUnlimitedSubscription()
          dialog.dismiss()
        }
        "checkShowcaseUpdates" -> {
          // Queues a one-off showcase version check with a 1000 ms delay.
          CheckShowcaseVersionWorker.enqueueDelayed(1000L, Host.context)
          dialog.dismiss()
        }
        "dumpMemory" -> dumpMemory()
        "test2" -> {
          // Dismissed after test2() returns, so the menu stays open while that call runs.
          fragment.testController.test2()
          dialog.dismiss()
        }
        "valreFenNotification" -> {
          // Asks the controller for a manual check, then closes the menu.
          Host.valreFenNotificationController.requestManualCheck()
          dialog.dismiss()
        }
        "gc" -> Runtime.getRuntime().gc()
        "rainNotification" -> {
          // Starts a test rain check, then closes the menu.
          Host.rainNotificationController.runTestCheck()
          dialog.dismiss()
        }
        "testCrash" -> throw IllegalStateException("test-crash")
        "oldPritaVan" -> {
          (fragment as TvFragment).openPritaVanActivity(null)
        }
        "cleanLandscapeCache" -> {
          // Dismiss runs after the cleanup, so the "Cache cleaned" toast is shown while the menu
          // is still open.
          debugMenu.cleanLandscapeCache()
          dialog.dismiss()
        }
        "newLandscapesGuide" -> {
          // The menu is dismissed first, then the guide is requested only when the fragment passes
          // the MainFragment check.
          dialog.dismiss()
          val mainFragment = fragment
          if (mainFragment is MainFragment) {
            mainFragment.testController.showNewLandscapesGuide()
          }
        }
      }
    }
  }
}
