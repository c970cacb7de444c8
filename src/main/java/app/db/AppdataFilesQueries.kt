/*
 * Reads and writes rows of the appdata_files table through a SqlDriver, mapping each row to
 * AppdataFiles for AppdataFilesStore. getAll builds a Query that joins the shared queries list,
 * and insert runs an upsert and then notifies that list so listening queries re-run.
 */
package app.db

import app.model.AppdataFiles
import app.model.AppdataFilesStore
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class AppdataFilesQueries(
    private val database: AppDatabase,
    private val driver: SqlDriver) : TransacterImpl(driver), AppdataFilesStore {

    private val queries: MutableList<Query<*>> = copyOnWriteList()
    override fun getAll(): Query<AppdataFiles> {
        return getAll { file_path: String, expiration_gmt: String ->
            AppdataFiles(
                filePath = file_path,
                expirationGmt = expiration_gmt
            )
        }
    }

    public fun <T : Any> getAll(mapper: (
        file_path: String,
        expiration_gmt: String
    ) -> T): Query<T> {
        // Columns are read by position, so the mapper assumes file_path is column 0 and
        // expiration_gmt is column 1; a NULL in either throws at the !! assertion.
        return Query(-1086636032, queries, driver, "AppdataFiles.sq", "getAll", """
    |SELECT *
    |FROM appdata_files
    """.trimMargin()) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!
      )
    }
    }

    override fun insert(
        file_path: String,
        expiration_gmt: String) {
        driver.execute(-1021061042, """
    |INSERT OR REPLACE INTO appdata_files(
    |    file_path,
    |    expiration_gmt
    |) VALUES(
    |    ?,?
    |)
    """.trimMargin(), 2) {
          bindString(1, file_path)
          bindString(2, expiration_gmt)
        }
    notifyQueries(-1021061042) { database.appdataFilesQueries.getQueries() }
    }

    public fun getQueries(): MutableList<Query<*>> = queries
}
