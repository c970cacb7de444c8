/*
 * Builds the concrete objects behind the app's service interfaces, such as analytics, crash
 * reporting, remote config, review, app update, sign-in, maps and location monitoring. Each method
 * call returns a new instance. Map support comes back as a MapFactory that creates maps on demand,
 * while the location monitor implementation is picked from an id string.
 */
package app.startup

import android.app.Activity
import android.content.Context
import app.comments.ui.GoogleSignInHelper
import geo.MapController
import location2.GoogleLocationMonitor
import app.lorvario.GoogleAppUpdate
import app.location.PureAndroidLocationMonitor
import maps.MapFactory
import location.monitor.LocationMonitor
import app.core.Analytics
import app.core.CrashReporter
import app.remoteconfig.RemoteConfigService
import app.review.InAppReviewLauncher
import app.telemetry.Preferences
import appupdate.AppUpdate
import v4.ReviewRequester
import yo.host.map.YoGoogleMap

class ServiceFactory {
    fun createHelpView(activity: Activity): GoogleSignInHelper {
        return GoogleSignInHelper(activity)
    }

    fun createMapFactory(): MapFactory {
        return object : MapFactory {
            /**
             * Creates a separate YoGoogleMap for each activity passed in.
             */
            override fun createMap(activity: Activity): MapController {
                return YoGoogleMap(activity)
            }
        }
    }

    fun createSystemPlugin(): Analytics {
        return FirebaseAnalyticsTracker()
    }

    fun createWeatherSource(): ReviewRequester {
        return InAppReviewLauncher()
    }

    fun createRadarProvider(): AppUpdate {
        return GoogleAppUpdate()
    }

    fun createPlaceProvider(): CrashReporter {
        return CrashlyticsLogger()
    }

    fun createAlertProvider(): Preferences {
        return RemoteConfigService()
    }

    /**
     * Only the exact id "pure_android" selects the plain Android monitor. Any other id gets the
     * Google location monitor.
     */
    fun createStorage(context: Context, id: String): LocationMonitor {
        return if (id == "pure_android") {
            PureAndroidLocationMonitor(context)
        } else {
            GoogleLocationMonitor(context)
        }
    }
}
