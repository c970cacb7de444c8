package yo.alarm.lib

/**
 * The alarm clock's ringing side. The host sets [debug] at start-up from the app's debug mode, so
 * the alarm parts log in detail in debug builds only.
 */
object AlarmService {
    @JvmStatic
    var debug = false
}
