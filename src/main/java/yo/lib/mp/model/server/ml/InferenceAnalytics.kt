/*
 * Reports sky-mask inference timing and failures: step durations go only to the local log, while
 * errors and server-reported wait times are sent as analytics events with string properties.
 */
package yo.lib.mp.model.server.ml

import app.telemetry.Analytics
import app.core.Log2 as Log

object InferenceAnalytics {
    fun logInferenceExecutionTime(
        step: String,
        millis: Long,
    ) {
        Log.info("server_sky_inference: $step $millis ms")
    }

    fun logServerInferenceError(cause: String) {
        val props = hashMapOf("cause" to cause)
        Analytics.instance.logEvent("server_sky_inference_error", props)
    }

    fun logServerInferenceWaitTimeInMillis(millis: Long) {
        val props = hashMapOf("time_msec" to millis.toString())
        Analytics.instance.logEvent("server_sky_inference_time", props)
    }
}
