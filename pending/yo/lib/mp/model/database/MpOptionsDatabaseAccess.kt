package yo.lib.mp.model.database

import app.model.LandscapeDatabase

object MpOptionsDatabaseAccess {
    /**
     * Created on first access and shared after that; every caller uses the same options.db
     * connection.
     */
    val db: LandscapeDatabase by lazy {
        val driver = SqlDelightDriverFactory().createDriver(
            schema = LandscapeDatabase.Companion.schema,
            dbName = "options.db"
        )
        LandscapeDatabase.Companion.invoke(driver)
    }
}
