/*
 * Keeps location rows, each an id and a JSON string, in SQLite and notifies live queries after
 * writes. selectAllLocations returns a Query over all rows ordered by locationId and mapped to
 * Location2. insertLocation upserts a row and deleteLocation removes one, and both then notify the
 * query and mutation listener lists held by database.locationQueries.
 */
package app.db

import app.model.Location2
import app.model.LocationQueries
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.`internal`.copyOnWriteList
import com.squareup.sqldelight.db.SqlDriver

internal class LocationQueriesImpl(
  private val database: AppDatabase,
  private val driver: SqlDriver,
) : TransacterImpl(driver), LocationQueries {
  // Live queries that are re-run after each write to the location table
  internal val mutationListeners: MutableList<Query<*>> = copyOnWriteList()

  internal val queryListeners: MutableList<Query<*>> = copyOnWriteList()

  override fun selectAllLocations(): Query<Location2> {
    return createGetAllLocationsQuery(
      mapper = { locationId: String, json: String -> Location2(
        locationId,
        json
      )
      }
    )
  }

  /**
   * Both columns are read with !!, so a NULL in either throws NullPointerException during mapping.
   */
  fun <T : Any> createGetAllLocationsQuery(mapper: (locationId: String, json: String) ->
      T): Query<T> = Query(671383049, queryListeners, driver,
      "Location.sq",
      "getAll", """
  |SELECT *
  |FROM location
  |ORDER BY locationId
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  override fun deleteLocation(locationId: String) {
    driver.execute(585292105, """DELETE FROM location WHERE locationId = ?""", 1) {
          bindString(1, locationId)
    }
    notifyQueries(585292105, {database.locationQueries.queryListeners + database.locationQueries.mutationListeners})
  }

  override fun insertLocation(locationId: String, json: String) {
    // INSERT OR REPLACE overwrites an existing row that clashes on a unique or primary key instead
    // of failing.
    driver.execute(736958039, """INSERT OR REPLACE INTO location(locationId, json) VALUES(?,?)""", 2) {
          bindString(1, locationId)
          bindString(2, json)
    }
    notifyQueries(736958039, {database.locationQueries.queryListeners + database.locationQueries.mutationListeners})
  }
}
