/*
 * Animates one weakly held view: a slide down on expand, and linear fades on show and hide, with
 * progress signalled through two dispatchers. show and hide set the visible flag, exposed as
 * isAnimating, before their fades start. The listeners read the flag later, so a newer call
 * changes how an earlier fade finishes. expand, show and hide return silently once the view has
 * been garbage collected.
 */
package app.ui

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import app.resources2.ThemeAttrIds
import java.lang.ref.WeakReference
import rs.lib.mp.event.EventDispatcher
import v4.Logger

class AnimationHelper(view: View) {
    /**
     * Held weakly, so the helper does not keep the view alive; every use must handle the view
     * being gone.
     */
    private val viewRef: WeakReference<View> = WeakReference(view)
    private var fadeDuration = 200L
    private var slideDuration = 300L
    /**
     * Set to true by show and false by hide before their fades begin, so the listeners see the
     * most recent call.
     */
    private var visible = false

    @JvmField
    var onExpanded = EventDispatcher()
    @JvmField
    var onCollapsed = EventDispatcher()
    private val pending: MutableList<Any?> = ArrayList()

    private fun expandView(view: View) {
        val detailsHeight = view.height
        // A view with zero height has nothing to slide, so the method logs and returns, and
        // onExpanded is not dispatched.
        if (detailsHeight == 0) {
            Logger.log("AnimationHelper::", "expandView. Nothing to expand. Height is zero for %s", view)
            return
        }

        // The view starts one full height above its place and slides down over slideDuration. For
        // example, a 120 px view starts at a y offset of -120.
        val animation = TranslateAnimation(0f, 0f, -detailsHeight.toFloat(), 0f)
        animation.duration = slideDuration
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) { }

            override fun onAnimationEnd(animation: Animation) {
                onExpanded.dispatch(null)
            }

            override fun onAnimationRepeat(animation: Animation) { }
        })
        view.startAnimation(animation)
    }

    fun expand() {
        val view = viewRef.get()
        if (view == null) return
        expandView(view)
    }

    fun show() {
        val view = viewRef.get()
        if (view == null) return
        
        val fadeIn = AnimationUtils.loadAnimation(view.context, ThemeAttrIds.fadeIn)
        fadeIn.duration = fadeDuration.toLong()
        fadeIn.interpolator = LinearInterpolator()
        fadeIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // The view is revealed only if no hide() has cleared the flag by the time the fade
                // actually starts.
                if (!isAnimating) return
                view.visibility = View.VISIBLE
                onCollapsed.dispatch(null)
            }

            override fun onAnimationEnd(animation: Animation) {
                onExpanded.dispatch(null)
            }

            override fun onAnimationRepeat(animation: Animation) { }
        })
        // The view stays invisible until the fade starts, when the start listener reveals it.
        view.visibility = View.INVISIBLE
        visible = true
        view.startAnimation(fadeIn)
    }

    fun hide() {
        val view = viewRef.get()
        if (view == null) return
        val animation = AnimationUtils.loadAnimation(view.context, ThemeAttrIds.fadeOut)
        animation.duration = fadeDuration.toLong()
        animation.interpolator = LinearInterpolator()
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) { }

            override fun onAnimationEnd(animation: Animation) {
                // visible is set back to true if show() is called during the fade, so the view
                // is then left visible.
                if (isAnimating) return
                view.visibility = View.INVISIBLE
                onCollapsed.dispatch(null)
            }

            override fun onAnimationRepeat(animation: Animation) { }
        })
        visible = false
        view.startAnimation(animation)
    }

    val isAnimating: Boolean
        get() = visible


    /**
     * Takes effect on the next expand(); fade durations are not affected.
     */
    fun setSlideDuration(duration: Long) {
        slideDuration = duration
    }

    companion object {
        /**
         * A fixed 500 ms linear fade that sets the view GONE, so it also gives up its layout
         * space. It uses no helper state and dispatches nothing.
         */
        fun fadeOut(view: View) {
            val slideOut = AnimationUtils.loadAnimation(view.context, ThemeAttrIds.fadeOut)
            slideOut.duration = 500
            slideOut.interpolator = LinearInterpolator()
            slideOut.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) { }

                override fun onAnimationEnd(animation: Animation) {
                    view.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) { }
            })
            view.startAnimation(slideOut)
        }
    }
}
