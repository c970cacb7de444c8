/*
 * Immutable snapshot of one location's temperature text, icon and update flag.
 */
package weather

data class Weather(
    val temperature: String,
    val iconIndex: Int,
    val isUpdated: Boolean
)
