package app.model

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

/**
 * Queries of the location table: one JSON text per location id.
 */
public interface LocationQueries : Transacter {
    public fun selectAllLocations(): Query<Location2>

    public fun deleteLocation(locationId: String)

    public fun insertLocation(locationId: String, json: String)
}
