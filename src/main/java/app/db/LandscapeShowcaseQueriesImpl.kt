package app.db

import app.model.LandscapeGroup
import app.model.LandscapeShowcase
import app.model.LandscapeShowcaseQueries
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.`internal`.copyOnWriteList
import com.squareup.sqldelight.db.SqlDriver

/**
 * Query set of LandscapeShowcase.sq over the landscape_showcase and landscape_group tables; each
 * write notifies every live query of the table it changed. The writes are the showcase and group
 * query sets' own, which notify their queries; this set adds its own.
 */
internal class LandscapeShowcaseQueriesImpl(
  private val database: AppDatabase,
  private val driver: SqlDriver,
) : TransacterImpl(driver), LandscapeShowcaseQueries {
  // Live showcase queries that are re-run after each showcase write
  internal val queryListeners: MutableList<Query<*>> = copyOnWriteList()

  // Live group queries that are re-run after each group write
  internal val groupListeners: MutableList<Query<*>> = copyOnWriteList()

  override fun selectAllShowcases(): Query<LandscapeShowcase> = Query(-1497305426, queryListeners,
      driver, "LandscapeShowcase.sq", "selectAllShowcases",
      """SELECT * FROM landscape_showcase ORDER BY id""") { cursor ->
    LandscapeShowcase(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  override fun insertShowcase(
    id: Long,
    timestamp: String,
    groupCount: Long,
    isFirstLoad: Long,
    versionCheckTimestamp: Long,
    serverJson: String?,
  ) {
    database.showcaseQueries.insertShowcase(id, timestamp, groupCount, isFirstLoad,
        versionCheckTimestamp, serverJson)
    notifyQueries(1076523371, {database.landscapeShowcaseQueries.queryListeners})
  }

  override fun deleteAllShowcases() {
    database.showcaseQueries.deleteAllShowcase()
  }

  override fun selectAllGroups(): Query<LandscapeGroup> = Query(1563874137, groupListeners, driver,
      "LandscapeShowcase.sq", "selectAllGroups", """SELECT * FROM landscape_group ORDER BY id""") {
      cursor ->
    LandscapeGroup(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!
    )
  }

  override fun insertGroup(
    groupId: Long,
    showcaseId: Long,
    serverJson: String,
    localJson: String,
  ) {
    database.landscapeGroupQueries.insert(groupId, showcaseId, serverJson, localJson)
    notifyQueries(-723001585, {database.landscapeShowcaseQueries.groupListeners})
  }

  override fun deleteAllGroups() {
    database.landscapeGroupQueries.deleteAll()
    notifyQueries(-1402227266, {database.landscapeShowcaseQueries.groupListeners})
  }
}
