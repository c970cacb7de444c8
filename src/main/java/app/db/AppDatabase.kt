package app.db

import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

/**
 * The tables of options.db, each with its query set under the table's own name; the query sets
 * reach one another through it to notify the live queries that read the same table.
 */
internal class AppDatabase(driver: SqlDriver) : TransacterImpl(driver) {
    val appdataFilesQueries: AppdataFilesQueries = AppdataFilesQueries(this, driver)

    val jsonMapQueries: JsonMapQueries = JsonMapQueries(this, driver)

    val landscapeGroupQueries: LandscapeGroupQueries = LandscapeGroupQueries(this, driver)

    val landscapeQueries: LandscapeQueriesImpl = LandscapeQueriesImpl(this, driver)

    val locationQueries: LocationQueriesImpl = LocationQueriesImpl(this, driver)

    val showcaseQueries: ShowcaseQueriesImpl = ShowcaseQueriesImpl(this, driver)

    val landscapeShowcaseQueries: LandscapeShowcaseQueriesImpl = LandscapeShowcaseQueriesImpl(this, driver)
}
