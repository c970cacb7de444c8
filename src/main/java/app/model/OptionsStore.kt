package app.model

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

/**
 * Queries of the json_map table: named option records, each one JSON text under a string id.
 */
public interface OptionsStore : Transacter {
    public fun `get`(id: String): Query<JsonMap>

    public fun insert(id: String, json: String)
}
