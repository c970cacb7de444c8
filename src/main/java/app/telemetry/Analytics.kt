/*
 * Holds one analytics backend in a companion field and forwards events and user properties to it.
 * Until setService or setAnalytics runs, both calls return without doing anything.
 */
package app.telemetry

/**
 * Global access point to the analytics service instance.
 */
abstract class Analytics {
    companion object {
        private var service: app.core.Analytics? = null

        fun setService(analyticsService: app.core.Analytics) {
            this.service = analyticsService
        }

        @JvmStatic
        fun setAnalytics(analyticsService: app.core.Analytics) {
            setService(analyticsService)
        }

        /**
         * For callers that write Analytics.instance.logEvent(...).
         */
        @JvmField
        val instance: Companion = this

        @JvmStatic
        public fun logEvent(name: String, map: Map<String, Any?>? = null) {
            val service = this.service ?: return
            // Values become strings through toString, so null is sent as "null". Example: {"n" to
            // 3, "x" to null} becomes {"n"="3", "x"="null"}.
            service.logEvent(name, map?.mapValues { it.value.toString() })
        }

        @JvmStatic
        public fun setUserProperty(key: String, value: String) {
            val service = this.service ?: return
            service.setUserProperty(key, value)
        }
    }
}
