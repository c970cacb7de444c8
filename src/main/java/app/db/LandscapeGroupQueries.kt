/*
 * Lists, upserts and clears rows of the landscape_group table for LandscapeGroupStore, mapping
 * rows to LandscapeGroup. getAll's Query joins the queries list, and insert and deleteAll each
 * notify that list after their statement so listening queries re-run. The list is fetched through
 * database.landscapeGroupQueries, the instance the database holds.
 */
package app.db

import app.model.LandscapeGroup
import app.model.LandscapeGroupStore
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class LandscapeGroupQueries(
    private val database: AppDatabase,
    private val driver: SqlDriver) : TransacterImpl(driver), LandscapeGroupStore {

    private val queries: MutableList<Query<*>> = copyOnWriteList()
    override fun getAll(): Query<LandscapeGroup> {
        return getAll { id: Long, group_id: Long, showcase_id: Long, server_json: String, local_json: String ->
            LandscapeGroup(
                id = id,
                groupId = group_id,
                showcaseId = showcase_id,
                serverJson = server_json,
                localJson = local_json
            )
        }
    }

    public fun <T : Any> getAll(mapper: (
        id: Long,
        group_id: Long,
        showcase_id: Long,
        server_json: String,
        local_json: String
    ) -> T): Query<T> {
        // The mapper reads five columns by position: longs at 0 to 2 and strings at 3 and 4; any
        // NULL throws at the !! assertion.
        return Query(-214216744, queries, driver, "LandscapeGroup.sq", "getAll",
            "SELECT * FROM landscape_group ORDER BY 'id'") { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)!!,
        cursor.getLong(2)!!,
        cursor.getString(3)!!,
        cursor.getString(4)!!
      )
    }
    }

    override fun insert(
        group_id: Long,
        showcase_id: Long,
        server_json: String,
        local_json: String) {
        // id is not bound here, so its value comes from the table itself; only the other four
        // columns are supplied, in order.
        driver.execute(-148641754, """
    |INSERT OR REPLACE INTO landscape_group(
    |    group_id,
    |    showcase_id,
    |    server_json,
    |    local_json
    |) VALUES(
    |    ?,?,?,?
    |)
    """.trimMargin(), 4) {
        bindLong(1, group_id)
        bindLong(2, showcase_id)
        bindString(3, server_json)
        bindString(4, local_json)
    }
    notifyQueries(-148641754) { database.landscapeGroupQueries.getQueries() }
    }

    override fun deleteAll() {
        driver.execute(-49389719, """DELETE FROM landscape_group""", 0)
        notifyQueries(-49389719) { database.landscapeGroupQueries.getQueries() }
    }

    public fun getQueries(): MutableList<Query<*>> = queries
}
