/*
 * Keeps the landscape_showcase table in SQLite through one upsert, one delete-all and a query that
 * reads at most one row. Each write calls notifyQueries with this instance's queryListeners
 * together with those of database.landscapeShowcaseQueries, so queries held in either list re-run
 * after the table changes. selectShowcase maps the returned row into a LandscapeShowcase.
 */
package app.db

import app.model.LandscapeShowcase
import app.model.ShowcaseQueries
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.`internal`.copyOnWriteList
import com.squareup.sqldelight.db.SqlDriver

internal class ShowcaseQueriesImpl(
  private val database: AppDatabase,
  private val driver: SqlDriver,
) : TransacterImpl(driver), ShowcaseQueries {
  // Live showcase queries that are re-run after each write
  internal val queryListeners: MutableList<Query<*>> = copyOnWriteList()

  override fun deleteAllShowcase() {
    // The 0 means the statement takes no parameters, so no binder block is given; an already empty
    // table still triggers the notification below.
    driver.execute(1341037563, """DELETE FROM landscape_showcase""", 0)
    notifyQueries(1341037563, {database.showcaseQueries.queryListeners +
        database.landscapeShowcaseQueries.queryListeners})
  }

  override fun insertShowcase(
    id: Long,
    timestamp: String,
    groupCount: Long,
    isFirstLoad: Long,
    versionCheckTimestamp: Long,
    serverJson: String?,
  ) {
    // A row clashing on a unique or primary key is replaced rather than causing a failure, so
    // repeated inserts with that key leave one row.
    driver.execute(-1631238956, """
        |INSERT OR REPLACE INTO landscape_showcase(
        |    id,
        |    timestamp,
        |    group_count,
        |    is_first_load,
        |    version_check_timestamp,
        |    server_json
        |) VALUES(
        |    ?,?,?,?,?,?
        |)
        """.trimMargin(), 6) {
          bindLong(1, id)
          bindString(2, timestamp)
          bindLong(3, groupCount)
          bindLong(4, isFirstLoad)
          bindLong(5, versionCheckTimestamp)
          // A null serverJson is stored as SQL NULL.
          bindString(6, serverJson)
    }
    // Like the delete, queries held by landscapeShowcaseQueries are notified as well.
    notifyQueries(-1631238956, {database.showcaseQueries.queryListeners +
        database.landscapeShowcaseQueries.queryListeners})
  }

  override fun selectShowcase(): Query<LandscapeShowcase> {
    return createGetShowcaseQuery(
      mapper = { id: Long, timestamp: String, groupCount: Long, isFirstLoad: Long,
          versionCheckTimestamp: Long, serverJson: String? ->
        LandscapeShowcase(
          id,
          timestamp,
          groupCount,
          isFirstLoad,
          versionCheckTimestamp,
          serverJson
        )
      }
    )
  }

  /**
   * LIMIT 1 makes the result hold at most one row. The first five columns are read with !!, so a
   * NULL in any of them throws NullPointerException, while server_json may be null.
   */
  fun <T : Any> createGetShowcaseQuery(mapper: (
    id: Long,
    timestamp: String,
    groupCount: Long,
    isFirstLoad: Long,
    versionCheckTimestamp: Long,
    serverJson: String?,
  ) -> T): Query<T> = Query(-1158781976, queryListeners, driver,
      "LandscapeShowcase.sq",
      "getShowcase", """SELECT * FROM landscape_showcase ORDER BY 'id' LIMIT 1""") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }
}
