package app.model

import a3.c_2
import app.model.impl.newInstance
import app.model.impl.schema
import y2.d_2

/**
 * Property names and their types do not match one to one, for example landscapeQueries has type
 * LocationQueries, so check the type before using one.
 */
public interface LandscapeDatabase : d_2 {
    public val landscapeQueries: LocationQueries

    public val appdataFilesQueries: OptionsStore

    public val jsonMapQueries: ShowcaseQueries

    public val locationQueries: BitmapCache

    public val landscapeGroupQueries: LandscapeQueries

    public val landscapeShowcaseQueries: LandscapeShowcaseQueries

    public companion object {
        public fun getSchema (): c_2.b_2 = LandscapeDatabase::class.schema

        /**
         * The returned database uses the driver that is passed in.
         */
        public fun create (driver: c_2): LandscapeDatabase = LandscapeDatabase::class.newInstance(driver)
    }
}
