package app.model

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

/**
 * Queries of LandscapeShowcase.sq: the showcase rows and the groups that belong to them, written
 * and read together.
 */
public interface LandscapeShowcaseQueries : Transacter {
    public fun selectAllShowcases(): Query<LandscapeShowcase>

    public fun insertShowcase(
        id: Long,
        timestamp: String,
        groupCount: Long,
        isFirstLoad: Long,
        versionCheckTimestamp: Long,
        serverJson: String?,
    )

    public fun deleteAllShowcases()

    public fun selectAllGroups(): Query<LandscapeGroup>

    public fun insertGroup(groupId: Long, showcaseId: Long, serverJson: String, localJson: String)

    public fun deleteAllGroups()
}
