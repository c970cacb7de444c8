package app.options

import alarms.AlarmRepository
import v4.AppContext

/**
 * The alarm clocks the user has set, as the alarm clock's table holds them (AlarmRepository),
 * each under its id.
 */
object AlarmRegistry {
    @JvmField
    val store = Store()

    class AlarmClock(val isEnabled: Boolean)

    class Store {
        /** Every alarm of the table by its id; none when the alarm clock's provider can't be reached. */
        fun getAlarms(): Map<String, AlarmClock> {
            val resolver = AppContext.getInstance().getContext().contentResolver
            val alarms = LinkedHashMap<String, AlarmClock>()
            for (alarm in AlarmRepository.queryAlarms(resolver, null, null, null)) {
                val id = alarm.id.toString()
                alarms[id] = AlarmClock(alarm.enabled)
            }
            return alarms
        }
    }
}
