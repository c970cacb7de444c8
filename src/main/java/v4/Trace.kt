package v4

import android.os.Build
import rs.lib.mp.event.ObjectEventListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the app knows about the device and mode it runs in: TV, MIUI, and switches that
 * turn notifications or checks off.
 */
object Trace {
    @JvmField
    var enabled = false

    @JvmField
    var isTv = false

    /** Notifications are off on TV, where the rain notification refuses to start. */
    val notificationsDisabled: Boolean
        get() = isTv

    @JvmField
    var suppressed = false

    @JvmField
    val isMiui: Boolean = "xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)

    /**
     * Told the new isTv value each time setTv changes it.
     */
    @JvmField
    val tvStatus = StatusListeners()

    @JvmField
    val onTvStatusChange = tvStatus

    val isEnabled: Boolean
        get() = enabled

    @JvmStatic
    fun setEnabled(value: Boolean) {
        enabled = value
    }

    @JvmStatic
    fun setTv(value: Boolean) {
        if (isTv == value) return
        isTv = value
        tvStatus.dispatch(value)
    }

    /**
     * Network changes can be watched with a default network callback from Android 7 on.
     */
    @JvmStatic
    fun isConnectionDetectionSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    class StatusListeners {
        private val listeners = CopyOnWriteArrayList<Any>()

        fun add(listener: (Boolean?) -> Unit) {
            listeners.add(listener)
        }

        fun add(listener: ObjectEventListener<Boolean?>) {
            listeners.add(listener)
        }

        fun remove(listener: (Boolean?) -> Unit) {
            listeners.remove(listener)
        }

        fun remove(listener: ObjectEventListener<Boolean?>) {
            listeners.remove(listener)
        }

        @Suppress("UNCHECKED_CAST")
        internal fun dispatch(value: Boolean) {
            for (listener in listeners) {
                if (listener is ObjectEventListener<*>) (listener as ObjectEventListener<Boolean?>).onEvent(value)
                else (listener as (Boolean?) -> Unit)(value)
            }
        }
    }
}
