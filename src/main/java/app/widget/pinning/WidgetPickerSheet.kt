/*
 * Shows a bottom sheet that lists the pickable widgets and reports the chosen one to
 * selectionListener. onCreateDialog opens the sheet fully expanded and, in production builds, caps
 * its height at half the screen. onCreateView inflates the container, and onViewCreated fills the
 * list with a WidgetAdapter over getWidgets(). A tap on a preview dismisses the sheet and then
 * forwards the item to the sheet's own listener, which onDestroy clears.
 */
package app.widget.pinning

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.flags.AppBuildInfo
import i18n.Strings
import yo.app.R
import yo.widget.clock.ClockSmallWidgetConfigurationActivity
import yo.widget.clock.ClockSmallWidgetProvider
import yo.widget.clock.ClockWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetProvider
import yo.widget.forecast.ForecastWidgetConfigurationActivity
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetConfigurationActivity
import yo.widget.inspector.InspectorWidgetProvider
import yo.widget.small.MiniWidgetConfigurationActivity
import yo.widget.small.MiniWidgetProvider
import yo.widget.small.NanoWidgetConfigurationActivity
import yo.widget.small.NanoWidgetProvider

class WidgetPickerSheet : BottomSheetDialogFragment() {

    /**
     * This is looked up on each access through requireView(), so it and titleView throw outside
     * the view's lifetime.
     */
    private val recyclerView: RecyclerView
        get() = requireView().findViewById(R.id.list)

    private val titleView: TextView
        get() = requireView().findViewById(R.id.title)
    /**
     * Receives the selected item; it is invoked after dismiss() has been called.
     */
    var selectionListener: ((WidgetItem) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Only a BottomSheetDialog exposes behavior, so any other dialog is returned unchanged.
        if (dialog is BottomSheetDialog) {
            if (AppBuildInfo.isProduction()) {
                // This is half the display height in pixels, so a 1920 px display gives a 960 px
                // cap; a sheet shorter than the cap is left alone.
                val maxHeight = resources.displayMetrics.heightPixels / 2
                // Material 1.4 has no behavior.maxHeight: the sheet (the view's parent) is capped once shown.
                dialog.setOnShowListener { (view?.parent as? View)?.let { if (it.height > maxHeight) { it.layoutParams.height = maxHeight; it.requestLayout() } } }
            }
            // With the state set to expanded the sheet opens fully, and skipCollapsed makes a
            // downward drag pass over the collapsed state.
            dialog.behavior.skipCollapsed = true
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The view is inflated with the fragment's own layoutInflater, and attachToRoot is false
        // because the fragment adds the view itself.
        return layoutInflater.inflate(R.layout.widget_preview_list_container, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the listener lets the lambda it holds be released along with the fragment.
        selectionListener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        // The list is built fresh here, so the labels reflect the translations current at this
        // moment.
        recyclerView.adapter = WidgetAdapter(getWidgets())
            .apply {
                // The listener is set inside apply, before the adapter creates any holders, which
                // copy it at creation. dismiss() runs before the outer listener gets the item.
                selectionListener = {
                    dismiss()
                    this@WidgetPickerSheet.selectionListener?.invoke(it)
                }
            }
        titleView.text = Strings.translate("Widgets")
    }

    companion object {
        /**
         * Returns a new list on each call, and insertion order is the order shown in the sheet.
         * Each entry pairs a preview drawable and preview layout with a translated label, the
         * provider class and the configuration activity class.
         */
        fun getWidgets(): List<WidgetItem> =
            mutableListOf<WidgetItem>().apply {
                add(
                    WidgetItem(
                        R.drawable.nano_widget_preview,
                        Strings.translate("Small"),
                        NanoWidgetProvider::class.java,
                        NanoWidgetConfigurationActivity::class.java,
                        R.layout.nano_widget_preview
                    )
                )
                add(
                    WidgetItem(
                        R.drawable.mini_widget_preview,
                        Strings.translate("Medium"),
                        MiniWidgetProvider::class.java,
                        MiniWidgetConfigurationActivity::class.java,
                        R.layout.mini_widget_preview
                    )
                )
                add(
                    WidgetItem(
                        R.drawable.forecast_widget_preview,
                        Strings.translate("Forecast"),
                        ForecastWidgetProvider::class.java,
                        ForecastWidgetConfigurationActivity::class.java,
                        R.layout.forecast_widget_preview
                    )
                )
                add(
                    WidgetItem(
                        R.drawable.inspector_widget_preview,
                        Strings.translate("Inspector"),
                        InspectorWidgetProvider::class.java,
                        InspectorWidgetConfigurationActivity::class.java,
                        R.layout.inspector_widget_preview
                    )
                )
                add(
                    WidgetItem(
                        R.drawable.clock_widget_preview,
                        Strings.translate("Clock"),
                        ClockWidgetProvider::class.java,
                        ClockWidgetConfigurationActivity::class.java,
                        R.layout.clock_widget_preview
                    )
                )
                add(
                    WidgetItem(
                        R.drawable.clock_small_widget_preview,
                        Strings.translate("Small clock"),
                        ClockSmallWidgetProvider::class.java,
                        ClockSmallWidgetConfigurationActivity::class.java,
                        R.layout.clock_small_widget_preview
                    )
                )

            }
    }
}
