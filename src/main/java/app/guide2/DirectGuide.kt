/*
 * Asks the native UI to show its direct guide, then completes at once.
 */
package app.guide2

class DirectGuide(host: GuideController) : TimerGuide(host) {

    override fun onLaunch() {
        this.host.win.nativeUi.showDirectGuide()
        complete()
    }

}
