/*
 * Opens the alarm list by posting AlarmListStarter to the main thread.
 */
package yo.wallpaper.view

import app.core.Clock

object AlarmListLauncher : () -> Unit {

    override fun invoke() {
        Clock.getMainThread().post(AlarmListStarter)
    }

}
