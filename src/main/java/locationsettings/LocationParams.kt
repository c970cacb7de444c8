/*
 * Carries the location ID to edit and whether it is home.
 */
package locationsettings

class LocationParams(
    val locationId: String,
    val home: Boolean,
)
