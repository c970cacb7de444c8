/*
 * Asks the native UI to show its singleton guide, then completes at once. A companion slot tracks
 * the live instance and is cleared on dismissal.
 */
package app.guide2

import app.telemetry.CrashReporting

class SingletonGuide(host: GuideController) : TimerGuide(host) {

    override fun onLaunch() {
        this.host.win.nativeUi.showSingletonGuide()
        complete()
    }

    override fun onDismissed() {
        super.onDismissed()
        ourInstance = null
    }

    init {
        // A second instance created while one is registered is reported as a non-fatal exception
        // and then replaces it.
        if (ourInstance != null) {
            CrashReporting.recordException(IllegalStateException("ourInstance is not null"));
        }
        ourInstance = this
    }

    companion object {
        private var ourInstance: SingletonGuide? = null
    }
}
