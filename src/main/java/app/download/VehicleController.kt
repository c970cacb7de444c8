package app.download

/**
 * The switch that locks the app's internet access: while it is on, downloads and uploads fail at
 * once without opening a connection.
 */
object VehicleController {
    @JvmStatic
    var isInternetAccessLocked: Boolean = false
}
