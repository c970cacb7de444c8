package app.tablet

import app.core.Clock

/**
 * Turns the user's vertical swipes on the home screen into the hud's shown or hidden state: a
 * swipe down shows the hud, a swipe up hides it. The change itself (the stored option, the swipe
 * flags and the tutorial hint) is made by [HudSwipeAction] on the Clock thread, which owns the
 * option values.
 */
class HudController(val homeView: WeatherHomeView) {

    var isDisposed = false
        private set

    fun onSwipeDown() {
        requestVisible(true)
    }

    fun onSwipeUp() {
        requestVisible(false)
    }

    private fun requestVisible(visible: Boolean) {
        if (isDisposed) return
        Clock.defaultThreadController().post(HudSwipeAction(this, visible))
    }

    fun dispose() {
        isDisposed = true
    }
}
