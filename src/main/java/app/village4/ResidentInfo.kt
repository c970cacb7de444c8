/*
 * Holds a resident's name, wake and sleep hours, working flag and optional tag, as read by
 * ResidentSprite.
 */
package app.village4

class ResidentInfo(private val name: String, val wakeHour: Float, val sleepHour: Float, val isWorking: Boolean = false, val tag: String? = null) {
}
