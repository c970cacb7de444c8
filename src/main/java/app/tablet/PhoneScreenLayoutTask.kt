/*
 * Task that requests a layout of the phone screen and completes immediately.
 */
package app.tablet

import rs.lib.mp.task.Task2

class PhoneScreenLayoutTask internal constructor(private val phoneScreen: PhoneScreen) : Task2() {
    override fun doStart() {
        phoneScreen.requestLayout()
        done()
    }
}
