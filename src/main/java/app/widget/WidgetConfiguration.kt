package app.widget

/**
 * Which parts a widget configuration screen shows: each configuration activity turns on the
 * controls and preview it needs; the location and font sections show unless turned off.
 * hasActiveWidget tells a preset screen that a widget is already placed.
 */
class WidgetConfiguration {
    @JvmField
    var showControls = false
    @JvmField
    var showPreview = false
    @JvmField
    var showLocation = true
    @JvmField
    var fontSection = true
    @JvmField
    var hasActiveWidget = false
}
