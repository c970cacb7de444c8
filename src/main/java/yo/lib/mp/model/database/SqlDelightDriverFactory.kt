/*
 * Creates SQLDelight drivers on Android SQLite, opening the named database file with the given
 * schema.
 */
package yo.lib.mp.model.database

import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver
import app.core.ActivityProvider

class SqlDelightDriverFactory {
    fun createDriver(schema: SqlDriver.Schema, dbName: String): SqlDriver {
        return AndroidSqliteDriver(
            schema = schema,
            ActivityProvider.ActivityContext.context,
            name = dbName
        )
    }
}
