/*
 * Declares the landscape table's queries: read every row, delete one by landscape id, write one.
 * As a Transacter it can group them in a transaction.
 */
package app.model

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

/**
 * Queries of the landscape table: the stored state of each landscape, one row per landscape id.
 */
public interface LandscapeQueries : Transacter {
    public fun selectAllLandscapes(): Query<Landscape>

    public fun deleteLandscape(landscape_id: String)

    /**
     * One argument per landscape column, in column order; the nullable ones match the columns that
     * allow NULL.
     */
    public fun insertLandscape(
        landscape_id: String,
        isNew: Long,
        isNotified: Long,
        likeStatus: Long,
        isReloadPending: Long,
        timestamp: Long?,
        portraitInfo: String?,
        landscapeInfo: String?,
        filesExpirationGmt: Long,
        trialDaysCounter: Long,
        isTrialDayNotificationPending: Long,
        trialTimestamp: Long,
        serverJson: String?,
        viewsJson: String?,
        customJson: String?,
        isRewardedTrial: Long,
        openCounter: Long,
        serverVersionCheckTimestamp: Long,
    )
}
