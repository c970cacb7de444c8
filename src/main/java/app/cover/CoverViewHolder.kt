/*
 * Inflates one of two cover layouts into a container row and reports the result to a callback.
 * inflateCover empties the container first, so repeated calls replace the cover instead of
 * stacking copies. Tablets and TV builds always get the portrait layout; phones get the landscape
 * layout only in landscape orientation.
 */
package app.cover

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import v4.AppContext
import app.flags.AppBuildInfo
import app.thumbnail2.LayoutIds
import views.ViewUtils

class CoverViewHolder(itemView: View, private var callback: ViewBoundCallback?) : RecyclerView.ViewHolder(itemView) {
    private val context: Context = AppContext.app.context

    interface ViewBoundCallback {
        fun onInflated(view: View)
    }

    private fun shouldUsePortraitLayout(): Boolean {
        return AppBuildInfo.isTablet || AppBuildInfo.isTv ||
            context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    fun inflateCover() {
        val view = itemView as ViewGroup
        view.removeAllViews()
        val layoutId = if (shouldUsePortraitLayout()) LayoutIds.coverPortrait else LayoutIds.coverLandscape
        // With attachToRoot set to true, inflate returns the container itself, so onInflated
        // receives the container and not the cover layout's own root.
        val coverView = ViewUtils.inflater(view).inflate(layoutId, view, true)
        callback?.onInflated(coverView)
    }

    /**
     * Passing null stops later inflateCover calls from notifying anyone.
     */
    fun setCallback(callback: ViewBoundCallback?) {
        this.callback = callback
    }
}
