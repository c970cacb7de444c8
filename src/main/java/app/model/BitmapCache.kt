package app.model

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

/**
 * Queries of the appdata_files table: the cached files on disk, each with the GMT time its copy
 * expires.
 */
public interface BitmapCache : Transacter {
    public fun getAll(): Query<AppdataFiles>

    public fun insert(file_path: String, expiration_gmt: String)
}
