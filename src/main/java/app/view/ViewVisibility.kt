package app.view

import android.view.View

/**
 * Whether the view is shown: true for VISIBLE; setting false makes it GONE, so it takes no room
 * in its layout.
 */
var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }
