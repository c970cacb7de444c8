/*
 * Shows the surprise menu dialog for an overflow menu host and dispatches the chosen item.
 * showSurpriseMenu builds the adapter and dialog once from the SurpriseMenu's items and keeps
 * them. Later calls only refresh the adapter before showing the same dialog again. A tap maps the
 * row position back to a MenuItem2 id, which onSurpriseSelected logs to analytics and routes to a
 * surprise, a game or an outside link.
 */
package app.debug

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.activity.MenuItem2
import app.activity.SurpriseMenu
import app.telemetry.Analytics
import i18n.Strings
import v4.Logger

class SurpriseMenuController(private val host: OverflowMenuController) {
    /**
     * Null until the first showSurpriseMenu call, which also initialises surpriseMenuAdapter, so
     * the lateinit adapter is only read once this is set.
     */
    private var dialog: AlertDialog? = null
    private lateinit var surpriseMenuAdapter: SurpriseMenuAdapter
    private var extras: MutableMap<String?, Any?> = LinkedHashMap()

    val controller: MainFragmentWindowBridge
        get() = host.fragment.mainWindow

    val surpriseMenu: SurpriseMenu
        get() = host.viewModel.updater

    private fun openFillwordsLink() {
        val activity = controller.hostActivity
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://redirect.appmetrica.yandex.com/serve/98731354010690882"))
        // If no app can handle the link, a translated error toast is shown; other failures are
        // only logged, and the analytics event below is logged either way.
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, Strings.translate("Error"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Logger.error(e)
        }
        val props = HashMap<String, Any?>()
        props.put("name", "fillwords_menu_item_tap")
        Analytics.instance.logEvent("action", props)
    }

    private fun openStoreLink() {
        val activity = controller.hostActivity
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.snowglobus.android"))
        // Same handling as openFillwordsLink, but without an analytics event.
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, Strings.translate("Error"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    fun onSurpriseSelected(id: String) {
        val props = HashMap<String, Any?>()
        props.put("name", "menu_surprise")
        Analytics.instance.logEvent("action", props)
        // Each matched id runs its own action; any other id is opened as a surprise.
        when(id) {
            "amelie" -> {
                controller.openSurprise("amelie")
            }
            "fiesta" -> {
                controller.openSurprise("fiesta")
            }
            "fillwords" -> {
                openFillwordsLink()
            }
            "snow_globus" -> {
                openStoreLink()
            }
            "football" -> {
                controller.openGame()
            }
            else -> {
                controller.openSurprise(id)
            }

        }

    }


    fun showSurpriseMenu() {
        val items = surpriseMenu.items
        // Copied to a local so the null check can smart-cast; the tap callback keeps the items
        // list from the first call, so later calls reuse that list.
        var dialog: AlertDialog? = dialog
        if (dialog == null) {
            surpriseMenuAdapter = SurpriseMenuAdapter(host.activity, items)
            dialog = SurpriseDialog.showDialog(
                host.activity,
                surpriseMenuAdapter
            ) { taskIndex: Int ->
                onSurpriseSelected((items.get(taskIndex) as MenuItem2).id)
            }
            this.dialog = dialog
        } else {
            surpriseMenuAdapter.notifyDataSetChanged()
        }
        dialog.show()

    }
}
