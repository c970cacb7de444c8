/*
 * Exposes locationManager.validate() as a no-argument function value that can be passed as an
 * action.
 */
package yo.lib.mp.model.location

internal class LocationManagerValidateActionClosure(private val locationManager: LocationManager) :
    Function0<Unit> {
    override operator fun invoke() {
        locationManager.validate()
    }
}
