/*
 * Gives one database over "options.db", created with the shared schema the first time db is read.
 */
package yo.lib.mp.model.database

import app.model.LandscapeDatabase

object MpOptionsDatabaseAccess {
    val db: LandscapeDatabase by lazy {
        val driver = SqlDelightDriverFactory().createDriver(
            schema = LandscapeDatabase.getSchema(),
            dbName = "options.db"
        )
        LandscapeDatabase.create(driver)
    }
}
