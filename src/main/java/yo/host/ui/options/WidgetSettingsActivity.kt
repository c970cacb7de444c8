/*
 * Shows the widget settings screen by inflating the widget configuration layout into the config
 * section and driving it with a WidgetConfigurator. The configurator is set up as a preset with a
 * fixed widget type and id. Its pending action opens the widget picker. hasActiveWidget is set
 * when any of the main controller's widget controllers passes ActiveCheck. Color-picker and
 * permission callbacks are forwarded to the configurator, and both controllers are released in
 * onPreDestroy.
 */
package yo.host.ui.options

import android.appwidget.AppWidgetManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import app.activity.BaseHostActivity
import app.startup.Host
import app.widget.WidgetConfiguration
import app.widget.pinning.AppWidgetPinning as AppWidgetSelectController
import lists.ListSearch
import i18n.Strings
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import yo.app.R
import yo.widget.WidgetConfigurator
import yo.widget.WidgetController

class WidgetSettingsActivity : BaseHostActivity(Host.startupGate), ColorPickerDialogListener {
    /**
     * Stays null until initViews has run and is cleared on destroy; the callbacks use safe calls,
     * so they do nothing outside that window.
     */
    private var widgetController: WidgetConfigurator? = null
    /**
     * Assigned last in initHostContent; the pending-action lambda reads it only when invoked, so
     * setting the action earlier is fine.
     */
    private lateinit var widgetSelectController: AppWidgetSelectController

    override fun initHostContent(bundle: Bundle?) {
        title = Strings.get("Widgets")
        setContentView(R.layout.widget_settings_layout)
        val configSection = findViewById<ViewGroup>(R.id.config_section)
        val themedContext = this
        LayoutInflater.from(themedContext).inflate(R.layout.widget_configuration_layout, configSection, true)
        var widgetController = WidgetConfigurator(this)
        widgetController.setPreset(true)
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // isRequestPinAppWidgetSupported exists only from API 26, and the SDK check short-circuits
        // before the call on older devices.
        if (Build.VERSION.SDK_INT >= 26 && appWidgetManager.isRequestPinAppWidgetSupported) {
            widgetController.setNewWidget(true)
        }
        widgetController.setWidgetType(6)
        widgetController.setWidgetId(-100)
        widgetController.setPendingAction { widgetSelectController.showWidgetPicker() }
        val state = WidgetConfiguration()
        // A non-null result from find is taken to mean at least one widget controller matched
        // ActiveCheck.
        state.hasActiveWidget = ListSearch.find(Host.getMainController().getWidgetControllers(), ActiveCheck()) != null
        widgetController.setConfigurationState(state)
        widgetController.initViews()
        this.widgetController = widgetController
        widgetSelectController = AppWidgetSelectController(this)
    }

    override fun onPreDestroy() {
        widgetSelectController.release()
        widgetController?.onDestroy()
        widgetController = null

        super.onPreDestroy()
    }

    /**
     * Dismissing the color picker without a choice needs no handling.
     */
    override fun onDialogDismissed(value: Int) {
    }

    override fun onColorSelected(id: Int, color: Int) {
        widgetController?.onColorSelected(id, color)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        widgetController?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    class ActiveCheck: ListSearch.Matcher() {
        /**
         * Matches when the item's location providerId is anything other than 3; the item must be a
         * non-null WidgetController, or the check or the cast throws.
         */
        override fun matches(): Boolean {
            return (checkNotNull(item) as WidgetController).locationHolder.info.providerId != 3
        }
    }

    override fun onStop() {
        // On stop, the configurator's onResume is called, and then the main controller updates all
        // its controllers.
        widgetController?.onResume()
        Host.getMainController().updateAllControllers()
        super.onStop()
    }
}
