/*
 * A no-argument function that asks the view's settings controller to clean up.
 */
package app.tablet

import kotlin.jvm.internal.Lambda

internal class CleanupAction(private val view: WeatherHomeView) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        view.settings.getController().cleanup()
    }
}
