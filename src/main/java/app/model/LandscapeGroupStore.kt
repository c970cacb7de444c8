package app.model

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

/**
 * Queries of the landscape_group table: the groups of the stored showcase.
 */
public interface LandscapeGroupStore : Transacter {
    public fun getAll(): Query<LandscapeGroup>

    public fun insert(group_id: Long, showcase_id: Long, server_json: String, local_json: String)

    public fun deleteAll()
}
