/*
 * Holds the appearance settings shared by a set of widgets (theme, colors, background alpha, icon
 * set, font, controls, corners) together with a list of WidgetInfo records looked up by id, and
 * reads and writes all of it as JSON. The list and the id map are always updated together.
 * addWidget, removeWidget, setBackgroundAlpha and setIconSet only raise a dirty flag, and
 * onChanged listeners hear about it when flushChanges is called. load dispatches onChanged
 * directly. Assigning the public properties directly neither marks dirty nor dispatches.
 */
package yo.widget

import android.content.Context
import android.os.Build
import android.util.SparseArray
import app.android.ContextExtensions
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.json.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class WidgetSettings : Cloneable {
    /**
     * Keeps insertion order for writeJson, while widgetsById serves getWidget. addWidget,
     * removeWidget and load change both collections together.
     */
    private var widgets = ArrayList<WidgetInfo>()
    private var widgetsById = SparseArray<WidgetInfo>()
    private var backgroundAlpha = 0.4f
    private var iconSet = "shape"
    /**
     * Set by addWidget and by load, and written out by writeJson. Nothing else in this class reads
     * it.
     */
    private var wasCreated = false
    /**
     * Raised by markDirty and cleared only by flushChanges, so several changes in a row produce a
     * single onChanged dispatch.
     */
    private var dirty = false
    var boldFont = false
    val onChanged = EventDispatcher2()
    var showControls = true
    var theme = defaultTheme()
    var textColor = -0x1
    var backgroundColor = -0xfde6d2
    var roundedCorners = true

    /**
     * On API level 31 and above the default is THEME_DEVICE, below it THEME_DARK. load also falls
     * back to this when the stored theme is absent.
     */
    private fun defaultTheme(): WidgetTheme {
        return if (Build.VERSION.SDK_INT >= 31) WidgetTheme.THEME_DEVICE else WidgetTheme.THEME_DARK
    }

    /**
     * An id that is already present is not rejected. The list gains a second entry while the map
     * entry is replaced.
     */
    fun addWidget(info: WidgetInfo) {
        widgets.add(info)
        widgetsById.put(info.id, info)
        wasCreated = true
        markDirty()
    }

    /**
     * Dispatches at most once per batch of changes; a call with nothing marked does nothing.
     */
    fun flushChanges() {
        if (!dirty) return
        dirty = false
        onChanged.dispatch()
    }

    fun getWidget(id: Int): WidgetInfo? = widgetsById.get(id)

    /**
     * Builds a fresh instance, so the copy gets its own onChanged with no listeners. The new list
     * and the cloned SparseArray hold the same WidgetInfo objects as the original.
     */
    public override fun clone(): Any {
        val widgetSettings = WidgetSettings()
        widgetSettings.widgets = ArrayList(getWidgets())
        widgetSettings.widgetsById = widgetsById.clone()
        widgetSettings.backgroundAlpha = backgroundAlpha
        widgetSettings.iconSet = iconSet
        widgetSettings.wasCreated = wasCreated
        widgetSettings.dirty = dirty
        widgetSettings.showControls = showControls
        widgetSettings.textColor = textColor
        widgetSettings.backgroundColor = backgroundColor
        widgetSettings.theme = theme
        widgetSettings.roundedCorners = roundedCorners
        widgetSettings.boldFont = boldFont
        return widgetSettings
    }

    fun getBackgroundAlpha(): Float {
        return backgroundAlpha
    }

    fun getIconSet(): String {
        return iconSet
    }

    /**
     * Returns the live list, so callers that change it bypass widgetsById and the dirty flag.
     */
    fun getWidgets(): MutableList<WidgetInfo> = widgets

    /** The widget's record, added on the home location when it has none yet. */
    fun getOrCreate(id: Int): WidgetInfo = getWidget(id) ?: WidgetInfo(id, -1, "#home").also { addWidget(it) }

    fun markDirty() {
        dirty = true
    }

    /**
     * Resolves the icon set that we should use based on the current theme.
     */
    fun resolveIconSet(context: Context): String {
        // Only THEME_DEVICE ignores the stored iconSet. For example, a dark system theme gives
        // "shape" and a light one gives "color", while THEME_LIGHT returns whatever iconSet holds.
        return if (theme == WidgetTheme.THEME_DEVICE) {
            if (ContextExtensions.isDarkTheme(context)) "shape" else "color"
        } else {
            iconSet
        }
    }

    /**
     * A null argument leaves everything untouched. textColor and backgroundColor are read only
     * when a "theme" key is present, so older data without it keeps the current colors.
     */
    fun load(jsonObject: JsonObject?) {
        val obj = jsonObject ?: return
        if (obj.containsKey("theme")) {
            theme = WidgetTypeLookup.fromValue(JsonUtils.getIntOrDefault(obj, "theme", defaultTheme().code))
            textColor = JsonUtils.getIntOrDefault(obj, "textColor", -1)
            backgroundColor = JsonUtils.getIntOrDefault(obj, "backgroundColor", -1)
        }
        wasCreated = JsonUtils.getBoolean(obj, "wasCreated", false)

        // Reset first so that data lacking the key ends up with 0.4 rather than a value left over
        // from earlier.
        backgroundAlpha = 0.4f
        if (obj.containsKey("backgroundAlpha")) {
            backgroundAlpha = JsonUtils.getFloatOrDefault(obj, "backgroundAlpha", 0.4f)
        }
        if (obj.containsKey("iconSet")) {
            iconSet = checkNotNull(JsonUtils.getStringOrDefault(obj, "iconSet", "shape"))
        }
        if (obj.containsKey("showControls")) {
            showControls = JsonUtils.getBoolean(obj, "showControls", true)
        }
        boldFont = JsonUtils.getBoolean(obj, "boldFont", false)

        // Without a "widget" array the method returns here, skipping roundedCorners and the
        // onChanged dispatch below.
        val jsonArray = JsonUtils.getArray(obj, "widget") ?: return
        for (jsonElement in jsonArray) {
            // Each array element must be a JSON object, or the cast throws.
            val widgetInfo = WidgetInfo.fromJson(jsonElement as JsonObject)
            widgetsById.put(widgetInfo.id, widgetInfo)
            widgets.add(widgetInfo)
        }

        if (obj.containsKey("roundedCorners")) {
            roundedCorners = JsonUtils.getBoolean(obj, "roundedCorners", true)
        }

        onChanged.dispatch()
    }

    /**
     * For an unknown id the map lookup yields null, so the list is left unchanged, but the
     * settings are still marked dirty.
     */
    fun removeWidget(id: Int) {
        val widgetInfo = widgetsById.get(id)
        widgets.remove(widgetInfo)
        widgetsById.remove(id)
        markDirty()
    }

    fun setBackgroundAlpha(alpha: Float) {
        // Each setter marks dirty only when the value changes, so flushChanges announces it.
        if (backgroundAlpha == alpha) return
        backgroundAlpha = alpha
        markDirty()
    }

    fun setIconSet(iconSet: String) {
        if (this.iconSet == iconSet) return
        this.iconSet = iconSet
        markDirty()
    }

    /**
     * Writes the same keys that load reads. backgroundAlpha is stored as a double, and widgets go
     * under "widget" in list order.
     */
    fun writeJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putInt(parent, "theme", theme.code)
        JsonUtils.putInt(parent, "textColor", textColor)
        JsonUtils.putInt(parent, "backgroundColor", backgroundColor)
        JsonUtils.putBoolean(parent, "wasCreated", wasCreated)
        JsonUtils.putDouble(parent, "backgroundAlpha", backgroundAlpha.toDouble())
        JsonUtils.putString(parent, "iconSet", iconSet)
        JsonUtils.putBoolean(parent, "showControls", showControls)
        JsonUtils.putBoolean(parent, "roundedCorners", roundedCorners)
        JsonUtils.putBoolean(parent, "boldFont", boldFont)

        val list = ArrayList<JsonElement>()
        var i = 0
        val size = getWidgets().size
        while (i < size) {
            val widgetInfo = getWidgets()[i]
            val map2 = LinkedHashMap<String, JsonElement>()
            // Each widget writes into its own insertion-ordered map, which then becomes one object
            // of the array.
            widgetInfo.writeToJson(map2)
            list.add(JsonObject(map2))
            i++
        }
        parent["widget"] = JsonArray(list)
    }

    /**
     * code is the integer that writeJson stores and that load passes to
     * WidgetTypeLookup.fromValue.
     */
    enum class WidgetTheme(val code: Int) {
        THEME_LIGHT(0),
        THEME_DARK(1),
        THEME_CUSTOM(2),
        THEME_DARK_COLOR(3),
        THEME_DEVICE(4);
    }
}
