package app.model

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

/**
 * Queries of the landscape_showcase table that read the current showcase row alone.
 */
public interface ShowcaseQueries : Transacter {
    public fun deleteAllShowcase()

    public fun insertShowcase(
        id: Long,
        timestamp: String,
        groupCount: Long,
        isFirstLoad: Long,
        versionCheckTimestamp: Long,
        serverJson: String?,
    )

    public fun selectShowcase(): Query<LandscapeShowcase>
}
