/*
 * Hosts the configuration screen for one app widget and hands its work to a WidgetConfigurator.
 * Setup runs in initHostContent, where the widget id from the launching intent is checked first.
 * The layout is then set, and the configurator gets the new-widget flag, that id, the shared
 * configuration state and the constructor value as the widget type before it builds its views.
 * Color picks, activity results and permission results go on to the configurator. The last two are
 * forwarded only once isAsyncReady() is true; before that they are dropped or reported.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.Menu
import android.view.View
import app.activity.BaseHostActivity
import app.startup.Host
import app.telemetry.CrashReporting
import v4.Logger
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import yo.app.R
import yo.widget.WidgetConfigurator

/**
 * Configuration screen for the widget whose id comes with the launching intent.
 */
abstract class WidgetConfigActivity(private val widgetId: Int) : BaseHostActivity(Host.startupGate), ColorPickerDialogListener {

    /**
     * Assigned only in initHostContent, after the widget id check, so lifecycle callbacks that can
     * run after an early finish() must test that it is initialized.
     */
    private lateinit var configController: WidgetConfigurator
    /**
     * Handed to the configurator during setup; replacing it with setConfigurationState afterwards
     * changes only this field, not the object the configurator already holds.
     */
    private var configurationState = WidgetConfiguration()

    private fun handleIntent(intent: Intent) {
        setIntent(intent)
        Logger.debug("WidgetConfigurationActivity.onNewIntent()")
    }

    override fun initHostContent(savedInstanceState: Bundle?) {
        if (Logger.enabled) {
            Logger.debug("WidgetConfigurationActivity.onCreate()")
        }
        // A missing id reads as 0, which ends the screen at once without building the
        // configurator.
        val widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        if (widgetId == 0) {
            finish()
            return
        }
        setContentView(R.layout.widget_configuration_layout)
        handleIntent(getIntent())
        configController = WidgetConfigurator(this)
        // Defaults to true when the launching intent carries no such extra.
        val newWidget = getIntent().getBooleanExtra("extra_new_widget", true)
        configController.setNewWidget(newWidget)
        configController.setWidgetId(widgetId)
        configController.setConfigurationState(configurationState)
        configController.setWidgetType(this.widgetId)
        configController.initViews()
    }

    override fun onPreDestroy() {
        if (Logger.enabled) {
            Logger.debug("WidgetConfigurationActivity.onDestroy()")
        }
        if (this::configController.isInitialized) {
            configController.onDestroy()
        }
    }

    fun setConfigurationState(configurationState: WidgetConfiguration) {
        this.configurationState = configurationState
    }

    override fun onDialogDismissed(index: Int) {
    }

    override fun onColorSelected(index: Int, colorIndex: Int) {
        configController.onColorSelected(index, colorIndex)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.debug("onActivityResult, requestCode=${requestCode}")
        // Until the host is ready the result is dropped, and super is not called either.
        if (!isAsyncReady()) return
        configController.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        return super.onCreateView(parent, name, context, attrs)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Logger.debug("WidgetConfigurationActivity.onRequestPermissionsResult():rc=${requestCode}, permissions=${permissions.joinToString(",")}, results=${grantResults.joinToString(",")}")
        if (isAsyncReady()) {
            configController.onRequestPermissionsResult(requestCode, permissions, grantResults)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        // Unlike the ready path, the base class never receives the result here.
        CrashReporting.recordException(RuntimeException("Receiving permission result but the Host is NOT initialized yet"))
    }

    override protected fun onStop() {
        if (isAsyncReady()) {
            configController.onResume()
            super.onStop()
            return
        }
        // When the host is not initialized, a report is recorded and super.onStop() is still
        // called.
        CrashReporting.recordException(RuntimeException("Stopping the activity while the Host is NOT initialized yet"))
        super.onStop()
    }

    companion object
}
