/*
 * Asks the view's renderer for another frame, but does nothing once the view is disposed.
 */
package app.tablet

import kotlin.jvm.internal.Lambda

internal class GuardedUpdateAction(private val view: WeatherHomeView) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        if (view.isDisposed) return
        view.view.renderer.requestFrame()
    }
}
