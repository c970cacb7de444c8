/*
 * Declares the database as a Transacter that exposes six query objects, each under its property
 * name and declared type. The companion gets the schema and builds an instance for a given
 * SqlDriver through the schema and newInstance extensions from app.model.impl.
 */
package app.model

import com.squareup.sqldelight.db.SqlDriver
import app.model.impl.newInstance
import app.model.impl.schema
import com.squareup.sqldelight.Transacter

public interface LandscapeDatabase : Transacter {
    public val landscapeQueries: LocationQueries

    public val appdataFilesQueries: OptionsStore

    public val jsonMapQueries: ShowcaseQueries

    public val locationQueries: BitmapCache

    public val landscapeGroupQueries: LandscapeQueries

    public val landscapeShowcaseQueries: LandscapeShowcaseQueries

    public companion object {
        public fun getSchema (): SqlDriver.Schema = LandscapeDatabase::class.schema

        public fun create (driver: SqlDriver): LandscapeDatabase = LandscapeDatabase::class.newInstance(driver)
    }
}
