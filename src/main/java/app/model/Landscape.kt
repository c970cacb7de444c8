/*
 * Immutable record of one landscape's state, keyed by landscapeId, with flags, counters and times
 * all kept as Long values. Only timestamp, portraitInfo, landscapeInfo and the three JSON strings
 * may be null.
 */
package app.model

public data class Landscape (
    public val landscapeId: String,
    public val isNew: Long,
    public val isNotified: Long,
    public val likeStatus: Long,
    public val isReloadPending: Long,
    public val timestamp: Long?,
    public val portraitInfo: String?,
    public val landscapeInfo: String?,
    public val filesExpirationGmt: Long,
    public val trialDaysCounter: Long,
    public val isTrialDayNotificationPending: Long,
    public val trialTimestamp: Long,
    public val serverJson: String?,
    public val viewsJson: String?,
    public val customJson: String?,
    public val isRewardedTrial: Long,
    public val openCounter: Long,
    public val serverVersionCheckTimestamp: Long
) {
    /**
     * Null fields print as the text null. trimMargin strips each line up to its bar, so the result
     * starts with "Landscape [" and each field is indented two spaces. A value line that itself
     * begins with blanks and a bar is stripped too.
     */
    public override fun toString (): String = ("\n  |Landscape [\n  |  landscape_id: " + landscapeId + "\n  |  is_new: " + isNew + "\n  |  is_notified: " + isNotified + "\n  |  like_status: " + likeStatus + "\n  |  is_reload_pending: " + isReloadPending + "\n  |  timestamp: " + timestamp + "\n  |  portrait_info: " + portraitInfo + "\n  |  landscape_info: " + landscapeInfo + "\n  |  files_expiration_gmt: " + filesExpirationGmt + "\n  |  trial_days_counter: " + trialDaysCounter + "\n  |  is_trial_day_notification_pending: " + isTrialDayNotificationPending + "\n  |  trial_timestamp: " + trialTimestamp + "\n  |  server_json: " + serverJson + "\n  |  views_json: " + viewsJson + "\n  |  custom_json: " + customJson + "\n  |  is_rewarded_trial: " + isRewardedTrial + "\n  |  open_counter: " + openCounter + "\n  |  server_version_check_timestamp: " + serverVersionCheckTimestamp + "\n  |]\n  ").trimMargin()
}
