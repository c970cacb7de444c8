/*
 * Base for a widget controller's parts: start marks it started and calls onAttach, stop calls
 * onDetach, and update passes the RemoteViews to onUpdateViews.
 */
package app.widget

import android.widget.RemoteViews
import yo.widget.WidgetController

abstract class WidgetPart(protected var host: WidgetController) {
    protected var started = false

    fun start() {
        started = true
        onAttach()
    }

    fun stop() {
        onDetach()
    }

    fun update(views: RemoteViews?) {
        onUpdateViews(views)
    }

    protected abstract fun onAttach()

    protected abstract fun onDetach()

    protected abstract fun onUpdateViews(views: RemoteViews?)
}
