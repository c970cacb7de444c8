/*
 * Read-only wrapper exposing accuracy, altitude, coordinates and time of an Android Location, read
 * from it on each access.
 */
package location.monitor

import android.location.Location

class LocationFix(val location: Location) {
    val accuracy: Float
    get() = this.location.accuracy
    val altitude: Double
    get() = this.location.altitude
    val latitude: Double
    get() = this.location.latitude
    val longitude: Double
    get() = this.location.longitude
    val time: Long
    get() = this.location.time
}
