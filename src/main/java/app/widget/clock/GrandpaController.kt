package app.widget.clock

import android.content.Intent

/**
 * Base of the clock widget's view controllers (big and small-extended). ClockWidgetController keeps
 * them in one list, disposes them together when the views are rebuilt, and hands an item-click
 * intent to each in turn until one reports that it handled it.
 */
abstract class GrandpaController {
    abstract fun dispose()

    /** Returns true when this controller consumed the intent. */
    abstract fun handleIntent(intent: Intent): Boolean
}
