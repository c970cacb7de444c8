/*
 * Stores and loads JSON strings keyed by id in the json_map table, mapping rows to JsonMap for
 * OptionsStore. get returns a GetJsonQuery that binds the id each time it executes, and insert
 * notifies the queries list so listening get queries re-run.
 */
package app.db

import app.model.JsonMap
import app.model.OptionsStore
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class JsonMapQueries(
    private val database: AppDatabase,
    private val driver: SqlDriver) : TransacterImpl(driver), OptionsStore {

    private val queries: MutableList<Query<*>> = copyOnWriteList()
    override fun get(id: String): Query<JsonMap> {
        return get(id) { id_: String, json: String ->
            JsonMap(
                id = id_,
                json = json
            )
        }
    }

    public fun <T : Any> get(id: String, mapper: (
        id: String,
        json: String
    ) -> T): Query<T> {
        // A dedicated subclass is used because the id must be bound on every execution; the mapper
        // reads id at column 0 and json at column 1.
        return GetJsonQuery(id) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!
      )
    }
    }

    override fun insert(
        id: String,
        json: String) {
        driver.execute(-818840608, """
    |INSERT OR REPLACE INTO json_map(
    |    id,
    |    json
    |) VALUES(
    |    ?,?
    |)
    """.trimMargin(), 2) {
          bindString(1, id)
          bindString(2, json)
        }
    notifyQueries(-818840608) { database.jsonMapQueries.getQueries() }
    }

    public fun getQueries(): MutableList<Query<*>> = queries

    private inner class GetJsonQuery<out T : Any>(
        public val id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(queries, mapper) {
        /**
         * Runs on each execution, so a listener notified after insert reads the current row for
         * this id; an unknown id gives an empty cursor.
         */
        override fun execute(): SqlCursor = driver.executeQuery(407682959, """SELECT * FROM json_map WHERE id = ?""",
            1) {
            bindString(1, id)
        }

        override fun toString(): String = "JsonMap.sq:get"
    }
}
