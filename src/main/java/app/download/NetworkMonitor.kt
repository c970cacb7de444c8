/*
 * Reports whether the device has a usable network and signals when connectivity changes. The
 * companion creates the single instance and, in its init block, registers a ConnectivityManager
 * callback for cellular, Wi-Fi, VPN and Ethernet networks. Both availability and loss post a
 * dispatch of the shared events with no payload. isConnected reads the active network's
 * capabilities on API 29 and later and the older NetworkInfo below that, so listeners call it
 * again after each event.
 */
package app.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import app.telemetry.CrashReporting
import app.core.ActivityProvider
import app.core.Clock
import app.core.Log2
import rs.lib.mp.event.EventDispatcher2

class NetworkMonitor private constructor() {
        companion object {
            /**
             * Built on first use of the companion, so ActivityProvider.context must be set by
             * then.
             */
            val instance = NetworkMonitor()
            /** Whether a network is up now, as the single instance sees it. */
            fun isConnected(): Boolean = instance.isConnected()
            val events = EventDispatcher2()

            /**
             * Companion initializers run in declaration order, so events already exists when the
             * callback is registered.
             */
            init {
                instance.registerCallback()
            }

            private val connectivityReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                        if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                            events.dispatch()
                        }
                }
            }
        }

    /** The connectivity change signal, reached from the instance too. */
    val events: EventDispatcher2
        get() = Companion.events

    private fun registerCallback() {
        val connectivityManager = ActivityProvider.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCallback = ConnectivityCallback()
        // A request with several transport types matches networks that have any one of them.
        val builder = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        try {
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback)
        } catch (e: SecurityException) {
            Log2.warn("registerNetworkCallback() failed. Security Exception, $e")
        }
    }

        fun isConnected(): Boolean {
            val context = ActivityProvider.context
            val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // Is it Android 10?
            if (Build.VERSION.SDK_INT >= 29) {
                // A SecurityException is recorded and treated as connected; a null capabilities
                // result, as when no network is active, yields false.
                val networkCapabilities = try { connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) } catch (e: SecurityException) {
                    CrashReporting.instance.recordException(e)
                    return true
                } ?: return false
                // Any of the four transports counts as connected; others, such as Bluetooth, do
                // not.
                return when {
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    else -> false
                }
            } else {
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                val isConnected = if (activeNetworkInfo != null) activeNetworkInfo.isConnected else false
                Log2.info("isConnected, Classic=$isConnected, activeNetwork=$activeNetworkInfo")
                return isConnected
            }
        }

    class ConnectivityCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Network callbacks arrive on a system thread, so the dispatch is posted to the Clock
            // dispatcher.
            Clock.dispatcher().post {
                events.dispatch()
            }
        }

        override fun onLost(network: Network) {
            Clock.dispatcher().post {
                events.dispatch()
            }
        }
    }
}
