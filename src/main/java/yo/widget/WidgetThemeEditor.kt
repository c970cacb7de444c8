/*
 * Drives the widget theme editing screen. It finds its views in the activity, keeps a preview
 * WidgetSettings in step with the user's choice of theme, icon set and colors, and announces
 * choices through themeEvent and iconSetEvent. setWidgetInfos and setPreviewWidgetInfos must be
 * called before bindViews, because their properties are lateinit and bindViews reads the saved
 * settings. bindViews must run before applyPreviewTheme, setBackgroundColor or setTextColor, since
 * those use the color box views it binds. selectTheme is the common path: it updates the preview,
 * redraws both item lists and then dispatches the theme. dispose clears both dispatchers.
 */
package yo.widget

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.FragmentActivity
import app.android.ContextExtensions
import app.android.DrawableUtils
import app.resources2.IconIds
import i18n.Strings
import rs.lib.mp.event.EventDispatcher
import yo.app.R
import yo.lib.mp.model.weather.WeatherUtil
import yo.widget.view.ColorBoxTextView
import androidx.core.view.children
import views.ViewUtils

class WidgetThemeEditor(private val activity: FragmentActivity) {
    /**
     * Saved settings. Only bindViews reads them, to get the starting theme and colors.
     */
    private lateinit var widgetInfos: WidgetSettings
    /**
     * The copy that the editor changes. applyPreviewTheme writes presets into it.
     */
    private lateinit var previewWidgetInfos: WidgetSettings
    /**
     * Read only by refreshThemeItems, so it takes effect on the next redraw of the theme items.
     */
    private var nightMode = false
    private val iconSetEvent = EventDispatcher()
    private val themeEvent = EventDispatcher()
    /**
     * Only matters while currentTheme is THEME_CUSTOM. Other themes map to a fixed set in
     * getIconSetName.
     */
    private var selectedIconSet = "shape"
    private var currentTheme = WidgetSettings.WidgetTheme.THEME_DARK
    /**
     * The theme to return to when the system-theme radio is unchecked. It stays THEME_DARK if the
     * saved theme was THEME_DEVICE.
     */
    private var previousTheme = WidgetSettings.WidgetTheme.THEME_DARK

    private lateinit var backgroundColor: ColorBoxTextView
    private lateinit var textColor: ColorBoxTextView

    private fun getThemeRadioGroup() = activity.findViewById<View>(R.id.theme) as RadioGroup
    private fun getSystemThemeRadio() = activity.findViewById<View>(R.id.systemTheme) as RadioButton
    private fun getCustomThemeRadio() = activity.findViewById<View>(R.id.customTheme) as RadioButton
    private fun getDeviceThemeContainer() = activity.findViewById<View>(R.id.device_theme_container)
    private fun getCustomThemeContainer() = activity.findViewById<View>(R.id.custom_theme_container)

    private fun updateContainerVisibility() {
        // The device container can only show on API level 31 and above, and exactly one of the two
        // containers is visible at any time.
        val isSystemTheme = getThemeRadioGroup().checkedRadioButtonId == R.id.systemTheme && Build.VERSION.SDK_INT >= 31
        ViewUtils.setVisible(getDeviceThemeContainer(), isSystemTheme)
        ViewUtils.setVisible(getCustomThemeContainer(), !isSystemTheme)
    }

    private fun selectTheme(theme: WidgetSettings.WidgetTheme) {
        // Moving to custom picks the icon set that matches the theme being left: dark gives
        // "shape", light gives "color". Other themes keep selectedIconSet as it is.
        if (theme == WidgetSettings.WidgetTheme.THEME_CUSTOM) {
            when (currentTheme) {
                WidgetSettings.WidgetTheme.THEME_DARK -> setIconSet("shape")
                WidgetSettings.WidgetTheme.THEME_LIGHT -> setIconSet("color")
                else -> {}
            }
        }
        // Sets currentTheme before the two redraws, which read it to mark the activated item.
        applyPreviewTheme(theme)
        refreshThemeItems()
        refreshIconItems()
        themeEvent.dispatch(theme)
    }

    private fun showColorPicker(viewId: Int) {
        val currentColor = if (viewId == R.id.background_color) previewWidgetInfos.backgroundColor else previewWidgetInfos.textColor
        // The picker gets the color with full opacity
        com.jaredrummler.android.colorpicker.ColorPickerDialog
            .newBuilder()
            .setDialogType(0)
            .setAllowPresets(false)
            .setDialogId(viewId)
            .setColor(currentColor or (0xff shl 24))
            .show(activity)
    }

    /**
     * Rebuilds the state of every icon item on each call, resetting listeners and tags. It is
     * therefore called after anything that changes currentTheme or selectedIconSet.
     */
    private fun refreshIconItems() {
        val container = activity.findViewById<ViewGroup>(R.id.icon_colors_items)
        val childCount = container.childCount
        for (i in 0 until childCount) {
            val child = container.getChildAt(i) as ViewGroup
            val contentContainer = child.findViewById<View>(R.id.content_container)
            child.setOnFocusChangeListener { _, hasFocus -> child.isSelected = hasFocus }
            val imageView = child.findViewById<ImageView>(R.id.icon)

            val iconSetName: String
            val id = child.id
            if (id == R.id.shape_icon_item) {
                ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)))
                contentContainer.setBackgroundResource(R.drawable.widget_theme_background)
                iconSetName = "shape"
            } else if (id == R.id.color_icon_item) {
                contentContainer.background = DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff"))
                iconSetName = "color"
            } else if (id == R.id.color_bright_icon_item) {
                contentContainer.background = DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff"))
                imageView.setImageResource(IconIds.icon07)
                iconSetName = "colorBright"
            } else {
                // Every child of the container must be one of the three known item ids, or this
                // throws.
                throw Error("NOT implemented")
            }

            child.tag = iconSetName
            // Picking an icon under a fixed theme turns the preview into THEME_CUSTOM without
            // going through selectTheme, so no theme event is sent here. Only the raw selected
            // name is dispatched.
            child.setOnClickListener {
                selectedIconSet = child.tag as String
                if (currentTheme != WidgetSettings.WidgetTheme.THEME_CUSTOM) {
                    applyPreviewTheme(WidgetSettings.WidgetTheme.THEME_CUSTOM)
                    refreshThemeItems()
                }
                refreshIconItems()
                iconSetEvent.dispatch(selectedIconSet)
            }
            // An icon shows as active only under the custom theme. Under a fixed theme none is
            // highlighted, even if its set matches.
            child.isActivated = currentTheme == WidgetSettings.WidgetTheme.THEME_CUSTOM && iconSetName == selectedIconSet
        }
    }

    private fun refreshThemeItems() {
        val container = activity.findViewById<ViewGroup>(R.id.predefined_themes)
        // The device theme item lives outside this container, so it is added to the list by hand
        // on API level 31 and above.
        val list = container.children.toMutableList()
        if (Build.VERSION.SDK_INT >= 31) {
            list.add(activity.findViewById(R.id.device_theme_item))
        }
        var i = 0
        val size = list.size
        while (i < size) {
            val child = list[i] as ViewGroup
            val contentContainer = child.findViewById<View>(R.id.content_container)
            contentContainer.setBackgroundResource(R.drawable.widget_theme_background)
            child.setOnFocusChangeListener { _, hasFocus -> child.isSelected = hasFocus }
            val textView = child.findViewById<TextView>(R.id.text)
            // Every item previews the same sample: 5 degrees, formatted the same way for each
            // theme.
            textView.text = WeatherUtil.formatTemperature(5.0f, false, true)
            textView.setTextColor(-1)
            val imageView = child.findViewById<ImageView>(R.id.icon)

            val theme: WidgetSettings.WidgetTheme
            val id = child.id
            if (id == R.id.dark_theme_item) {
                theme = WidgetSettings.WidgetTheme.THEME_DARK
                ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)))
            } else if (id == R.id.dark_with_color_theme_item) {
                theme = WidgetSettings.WidgetTheme.THEME_DARK_COLOR
            } else if (id == R.id.light_theme_item) {
                theme = WidgetSettings.WidgetTheme.THEME_LIGHT
                contentContainer.background = DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffe6e6e6"))
                textView.setTextColor(-13619152)
            } else if (id == R.id.device_theme_item) {
                theme = WidgetSettings.WidgetTheme.THEME_DEVICE
                val themeColors = ContextExtensions.getThemeColors(activity, android.R.style.Theme_DeviceDefault_DayNight, intArrayOf(android.R.attr.colorAccent, android.R.attr.colorBackground, android.R.attr.textColorPrimary))
                val dynamicBackgroundColor = activity.resources.getColor(R.color.dynamic_background_color)
                contentContainer.background = DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, dynamicBackgroundColor)
                // Uses themeColors.top in night mode and themeColors.bottom otherwise.
                var color = themeColors.bottom
                if (nightMode) {
                    color = themeColors.top
                }
                textView.setTextColor(color)
            } else {
                throw Error("NOT implemented")
            }

            child.tag = theme.code
            // A snapshot of the field, kept stable for this pass of the loop.
            val currentTheme = this.currentTheme
            // When the current theme is THEME_DEVICE, activation is left untouched, so items keep
            // whatever state they had before.
            if (currentTheme != WidgetSettings.WidgetTheme.THEME_DEVICE) {
                child.isActivated = theme == currentTheme
            }
            child.setOnClickListener { selectThemeFromView(theme) }
            if (theme == WidgetSettings.WidgetTheme.THEME_DEVICE) {
                // Clicking the whole device container selects the device theme too, not just its
                // item.
                activity.findViewById<View>(R.id.device_theme_container).setOnClickListener { selectThemeFromView(theme) }
            }
            i++
        }
    }

    private fun selectThemeFromView(widgetTheme: WidgetSettings.WidgetTheme) {
        selectTheme(widgetTheme)
    }

    fun getCurrentTheme(): WidgetSettings.WidgetTheme {
        return currentTheme
    }

    /**
     * The color boxes start from the saved settings, while later changes go through
     * previewWidgetInfos.
     */
    fun bindViews() {
        backgroundColor = activity.findViewById(R.id.background_color)
        textColor = activity.findViewById(R.id.text_color)

        backgroundColor.text = Strings.translate("Background color")
        textColor.text = Strings.translate("Text color")
        activity.findViewById<TextView>(R.id.device_theme_title).setText(Strings.translate("System theme"))

        backgroundColor.setOnClickListener { showColorPicker(it.id) }
        textColor.setOnClickListener { showColorPicker(it.id) }

        currentTheme = widgetInfos.theme
        refreshThemeItems()
        refreshIconItems()
        backgroundColor.setBoxColor(widgetInfos.backgroundColor)
        textColor.setBoxColor(widgetInfos.textColor)

        val isDeviceThemeAvailable = Build.VERSION.SDK_INT >= 31
        ViewUtils.setVisible(getThemeRadioGroup(), isDeviceThemeAvailable)
        if (isDeviceThemeAvailable) {
            // The initial check is made before the listener is attached, so setting up the radio
            // state does not trigger selectTheme.
            getThemeRadioGroup().check(if (currentTheme == WidgetSettings.WidgetTheme.THEME_DEVICE) R.id.systemTheme else R.id.customTheme)
            getThemeRadioGroup().setOnCheckedChangeListener { _, id ->
                if (id == R.id.systemTheme) {
                    // Remembers the theme in use so that choosing Custom again restores it. For
                    // example, light, then system, then custom returns to light.
                    previousTheme = currentTheme
                    selectTheme(WidgetSettings.WidgetTheme.THEME_DEVICE)
                } else {
                    selectTheme(previousTheme)
                }
                updateContainerVisibility()
            }
            getSystemThemeRadio().setText(Strings.translate("System theme"))
            getCustomThemeRadio().setText(Strings.translate("Custom"))
        }

        // A saved THEME_DEVICE leaves previousTheme at its default, so switching to Custom falls
        // back to THEME_DARK.
        if (currentTheme != WidgetSettings.WidgetTheme.THEME_DEVICE) {
            previousTheme = currentTheme
        }
        updateContainerVisibility()
    }

    /**
     * Updates only the selection and the icon items. It does not touch the preview settings or
     * dispatch anything.
     */
    fun setIconSet(iconSet: String) {
        selectedIconSet = iconSet
        refreshIconItems()
    }

    fun setPreviewWidgetInfos(widgetInfos: WidgetSettings) {
        previewWidgetInfos = widgetInfos
    }

    /**
     * Should be called before bindViews or before the next theme redraw to affect the device
     * item's text color.
     */
    fun setNightMode(nightMode: Boolean) {
        this.nightMode = nightMode
    }

    fun setWidgetInfos(widgetInfos: WidgetSettings) {
        this.widgetInfos = widgetInfos
    }

    /**
     * Changes only the shown box, not previewWidgetInfos.
     */
    fun setBackgroundColor(color: Int) {
        backgroundColor.setBoxColor(color)
    }

    fun setTextColor(color: Int) {
        textColor.setBoxColor(color)
    }

    /**
     * setBackgroundAlpha and setIconSet mark the preview dirty only when their value changes,
     * while the direct color assignments never mark it. THEME_CUSTOM keeps the preview's current
     * colors and icon set.
     */
    fun applyPreviewTheme(theme: WidgetSettings.WidgetTheme) {
        when (theme) {
            WidgetSettings.WidgetTheme.THEME_LIGHT -> {
                previewWidgetInfos.setBackgroundAlpha(0.6f)
                previewWidgetInfos.backgroundColor = -0x1
                previewWidgetInfos.textColor = -0xcfcfd0
                previewWidgetInfos.setIconSet("color")
            }
            WidgetSettings.WidgetTheme.THEME_DARK -> {
                previewWidgetInfos.setBackgroundAlpha(0.4f)
                previewWidgetInfos.backgroundColor = -0xfde6d2
                previewWidgetInfos.textColor = -0x1
                previewWidgetInfos.setIconSet("shape")
            }
            WidgetSettings.WidgetTheme.THEME_DARK_COLOR -> {
                previewWidgetInfos.setBackgroundAlpha(0.4f)
                previewWidgetInfos.backgroundColor = -0xfde6d2
                previewWidgetInfos.textColor = -0x1
                previewWidgetInfos.setIconSet("colorBright")
            }
            WidgetSettings.WidgetTheme.THEME_DEVICE -> previewWidgetInfos.setIconSet("shape")
            else -> {}
        }
        backgroundColor.setBoxColor(previewWidgetInfos.backgroundColor)
        textColor.setBoxColor(previewWidgetInfos.textColor)

        // This check runs after the preset step. A refused THEME_DEVICE has therefore already set
        // the preview icon set to "shape", but leaves theme and currentTheme unchanged.
        if (theme == WidgetSettings.WidgetTheme.THEME_DEVICE && Build.VERSION.SDK_INT < 31) {
            throw IllegalArgumentException("Old devices can not have DEVICE theme")
        }

        previewWidgetInfos.theme = theme
        this.currentTheme = theme
    }

    /**
     * Dispatches the resolved name from getIconSetName, unlike the icon click handler, which sends
     * selectedIconSet as it stands.
     */
    fun notifyIconSetChanged() {
        iconSetEvent.dispatch(getIconSetName())
    }

    fun getIconSetName(): String {
        // Under THEME_CUSTOM any unknown selectedIconSet becomes "shape". For example,
        // "colorBright" passes through unchanged, while an empty or other value yields "shape".
        return when (currentTheme) {
            WidgetSettings.WidgetTheme.THEME_LIGHT -> "color"
            WidgetSettings.WidgetTheme.THEME_DARK, WidgetSettings.WidgetTheme.THEME_DEVICE -> "shape"
            WidgetSettings.WidgetTheme.THEME_DARK_COLOR -> "colorBright"
            else -> when (selectedIconSet) {
                "color" -> "color"
                "colorBright" -> "colorBright"
                else -> "shape"
            }
        }
    }

    fun getIconSetEvent(): EventDispatcher {
        return iconSetEvent
    }

    fun getThemeEvent(): EventDispatcher {
        return themeEvent
    }

    /**
     * Removes every listener from both dispatchers. Events sent afterwards reach no one.
     */
    fun dispose() {
        iconSetEvent.removeAll()
        themeEvent.removeAll()
    }
}
