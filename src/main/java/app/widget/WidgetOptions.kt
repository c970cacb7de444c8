/*
 * Holds the size range of an app widget in dp, either fixed by the caller or read from the options
 * bundle the system supplies, plus the exact sizes list on API 31 and later.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.SizeF

class WidgetOptions {
    @JvmField
    var minWidth = 0
    @JvmField
    var minHeight = 0
    @JvmField
    var maxWidth = 0
    @JvmField
    var maxHeight = 0
    var sizes: List<SizeF>? = null
        private set

    constructor(minWidth: Int, minHeight: Int, maxWidth: Int, maxHeight: Int) {
        this.minWidth = minWidth
        this.minHeight = minHeight
        this.maxWidth = maxWidth
        this.maxHeight = maxHeight
    }

    constructor(options: Bundle) {
        // Missing keys read as 0, which hasWidth reports as no width.
        minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
        minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
        maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
        maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
        // Before API 31 sizes stays null.
        if (Build.VERSION.SDK_INT >= 31) {
            sizes = options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES)
        }
    }

    private constructor()

    fun copy(): WidgetOptions {
        val copy = WidgetOptions()
        copy.minWidth = minWidth
        copy.minHeight = minHeight
        copy.maxHeight = maxHeight
        copy.maxWidth = maxWidth
        // The sizes list is shared with the copy, not duplicated.
        copy.sizes = sizes
        return copy
    }

    val hasWidth: Boolean
        get() = minWidth != 0

    override fun toString(): String {
        // Null and empty lists both print hasSizes=false.
        val hasSizes = !sizes.isNullOrEmpty()
        return String.format("WidgetOptions:maxW=%d,maxH=%d,minW=%d,minH=%d, hasSizes=%b", maxWidth, maxHeight, minWidth, minHeight, hasSizes)
    }
}
