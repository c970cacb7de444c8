/*
 * Stores and reads landscape rows in SQLite through a SqlDriver and keeps live Query objects up to
 * date. selectAllLandscapes builds a Query over every row, ordered by landscape_id, whose cursor
 * mapper turns each row into a Landscape. insertLandscape and deleteLandscape run plain statements
 * and then call notifyQueries with the listener lists held by database.landscapeQueries, so any
 * Query registered there re-runs after each write.
 */
package app.db

import app.model.Landscape
import app.model.LandscapeQueries
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.`internal`.copyOnWriteList
import com.squareup.sqldelight.db.SqlDriver

internal class LandscapeQueriesImpl(
  private val database: AppDatabase,
  private val driver: SqlDriver,
) : TransacterImpl(driver), LandscapeQueries {
  // Live queries that are re-run after each write to the landscape table
  internal val mutationListeners: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Queries built by createGetAllLandscapesQuery register here, and each write passes this list
   * together with mutationListeners to notifyQueries.
   */
  internal val queryListeners: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Returns a Query that runs only when executed or listened to; the lambda passes the eighteen
   * cursor values straight into the Landscape constructor in column order.
   */
  override fun selectAllLandscapes(): Query<Landscape> {
    return createGetAllLandscapesQuery(
      mapper = { landscape_id: String, isNew: Long, isNotified: Long, likeStatus: Long,
          isReloadPending: Long, timestamp: Long?, portraitInfo: String?, landscapeInfo: String?,
          filesExpirationGmt: Long, trialDaysCounter: Long,
          isTrialDayNotificationPending: Long, trialTimestamp: Long, serverJson: String?,
          viewsJson: String?, customJson: String?, isRewardedTrial: Long, openCounter: Long,
          serverVersionCheckTimestamp: Long ->
        Landscape(
          landscape_id,
          isNew,
          isNotified,
          likeStatus,
          isReloadPending,
          timestamp,
          portraitInfo,
          landscapeInfo,
          filesExpirationGmt,
          trialDaysCounter,
          isTrialDayNotificationPending,
          trialTimestamp,
          serverJson,
          viewsJson,
          customJson,
          isRewardedTrial,
          openCounter,
          serverVersionCheckTimestamp
        )
      }
    )
  }

  /**
   * SELECT * means cursor index n is the nth table column, so the mapper's parameter order must
   * follow the table's column order, and adding or reordering a column shifts every index below.
   * Columns read with !! throw NullPointerException if the row holds NULL there; only timestamp,
   * portraitInfo, landscapeInfo and the three JSON columns may be null.
   */
  fun <T : Any> createGetAllLandscapesQuery(mapper: (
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
  ) -> T): Query<T> = Query(-382552839, queryListeners, driver,
      "Landscape.sq",
      "getAll", """
  |SELECT *
  |FROM landscape
  |ORDER BY landscape_id
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!
    )
  }

  /**
   * Removes the row with this id; if none matches, nothing changes, but the listeners are still
   * notified.
   */
  override fun deleteLandscape(landscape_id: String) {
    driver.execute(-468643783, """DELETE FROM landscape WHERE landscape_id = ?""", 1) {
          bindString(1, landscape_id)
    }
    // notifyQueries evaluates this lambda and marks each listed query as changed, deferring that
    // until commit when called inside a transaction.
    notifyQueries(-468643783, {database.landscapeQueries.queryListeners + database.landscapeQueries.mutationListeners})
  }

  /**
   * Writes a full row; with INSERT OR REPLACE, an existing row that clashes on a unique or primary
   * key is deleted first, so none of the old row's values are merged in.
   */
  override fun insertLandscape(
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
  ) {
    // The 18 after the SQL is the parameter count and must match both the placeholders and the
    // bind calls below.
    driver.execute(-316977849, """
        |INSERT OR REPLACE INTO landscape(
        |    landscape_id,
        |    is_new,
        |    is_notified,
        |    like_status,
        |    is_reload_pending,
        |    timestamp,
        |    portrait_info,
        |    landscape_info,
        |    files_expiration_gmt,
        |    trial_days_counter,
        |    is_trial_day_notification_pending,
        |    trial_timestamp,
        |    server_json,
        |    views_json,
        |    custom_json,
        |    is_rewarded_trial,
        |    open_counter,
        |    server_version_check_timestamp
        |) VALUES(
        |    ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?, ?
        |)
        """.trimMargin(), 18) {
          bindString(1, landscape_id)
          bindLong(2, isNew)
          bindLong(3, isNotified)
          bindLong(4, likeStatus)
          bindLong(5, isReloadPending)
          // A null timestamp is bound as SQL NULL, and so are the nullable strings bound below.
          bindLong(6, timestamp)
          bindString(7, portraitInfo)
          bindString(8, landscapeInfo)
          bindLong(9, filesExpirationGmt)
          bindLong(10, trialDaysCounter)
          bindLong(11, isTrialDayNotificationPending)
          bindLong(12, trialTimestamp)
          bindString(13, serverJson)
          bindString(14, viewsJson)
          bindString(15, customJson)
          bindLong(16, isRewardedTrial)
          bindLong(17, openCounter)
          bindLong(18, serverVersionCheckTimestamp)
    }
    notifyQueries(-316977849, {database.landscapeQueries.queryListeners + database.landscapeQueries.mutationListeners})
  }
}
