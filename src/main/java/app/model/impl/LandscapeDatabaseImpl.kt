/*
 * Builds the landscape database on a SqlDelight driver. The KClass extensions let callers write
 * LandscapeDatabase::class.schema and LandscapeDatabase::class.newInstance(driver) without naming
 * the private class. The schema creates six tables on a fresh database. The instance wraps an
 * AppDatabase on the same driver and hands out its query sets, which need those tables to exist.
 */
package app.model.impl

import app.db.AppDatabase
import app.model.BitmapCache
import app.model.LandscapeDatabase
import app.model.LandscapeQueries
import app.model.LandscapeShowcaseQueries
import app.model.LocationQueries
import app.model.OptionsStore
import app.model.ShowcaseQueries
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import kotlin.reflect.KClass

internal val KClass<LandscapeDatabase>.schema: SqlDriver.Schema
  get() = LandscapeDatabaseImpl.Schema

internal fun KClass<LandscapeDatabase>.newInstance(driver: SqlDriver): LandscapeDatabase =
    LandscapeDatabaseImpl(driver)

/**
 * Each property hands out the query set of the table its type names (see [LandscapeDatabase]).
 */
private class LandscapeDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), LandscapeDatabase {
  // Shares this object's driver; each property below is read from it once, at construction.
  private val tables: AppDatabase = AppDatabase(driver)

  // Each property's declared type, not its name, tells which table it serves: this one holds the
  // location table's queries.
  override val landscapeQueries: LocationQueries = tables.locationQueries

  override val appdataFilesQueries: OptionsStore = tables.jsonMapQueries

  override val jsonMapQueries: ShowcaseQueries = tables.showcaseQueries

  override val locationQueries: BitmapCache = tables.appdataFilesQueries

  override val landscapeGroupQueries: LandscapeQueries = tables.landscapeQueries

  override val landscapeShowcaseQueries: LandscapeShowcaseQueries = tables.landscapeShowcaseQueries

  object Schema : SqlDriver.Schema {
    /**
     * The version the driver stores with the database; a driver compares it with the stored one to
     * choose between create and migrate.
     */
    override val version: Int
      get() = 1

    override fun create(driver: SqlDriver) {
      // Each statement runs with no identifier, so no prepared statement is cached, and with 0
      // bound parameters. With file_path as the key, each file has one expiry.
      driver.execute(null, """
          |CREATE TABLE appdata_files (
          |    file_path TEXT NOT NULL PRIMARY KEY,
          |    expiration_gmt TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE json_map (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    json TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // A group may appear only once per showcase: the pair (group_id, showcase_id) is unique,
      // while the AUTOINCREMENT id keys the row.
      driver.execute(null, """
          |CREATE TABLE landscape_group (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    group_id INTEGER NOT NULL,
          |    showcase_id INTEGER NOT NULL,
          |    server_json TEXT NOT NULL,
          |    local_json TEXT NOT NULL,
          |    UNIQUE (group_id, showcase_id)
          |)
          """.trimMargin(), 0)
      // Flags and counters are INTEGER columns that default to 0; the six nullable columns match
      // the nullable arguments of insertLandscape.
      driver.execute(null, """
          |CREATE TABLE landscape (
          |    landscape_id TEXT NOT NULL PRIMARY KEY,
          |    is_new INTEGER NOT NULL DEFAULT 0,
          |    is_notified INTEGER NOT NULL DEFAULT 0,
          |    like_status INTEGER NOT NULL DEFAULT 0,
          |    is_reload_pending INTEGER NOT NULL DEFAULT 0,
          |    timestamp INTEGER,
          |    portrait_info TEXT,
          |    landscape_info TEXT,
          |    files_expiration_gmt INTEGER NOT NULL DEFAULT 0,
          |    trial_days_counter INTEGER NOT NULL DEFAULT 0,
          |    is_trial_day_notification_pending INTEGER NOT NULL DEFAULT 0,
          |    trial_timestamp INTEGER NOT NULL DEFAULT 0,
          |    server_json TEXT,
          |    views_json TEXT,
          |    custom_json TEXT,
          |    is_rewarded_trial INTEGER NOT NULL DEFAULT 0,
          |    open_counter INTEGER NOT NULL DEFAULT 0,
          |    server_version_check_timestamp INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE location (
          |    locationId TEXT NOT NULL PRIMARY KEY,
          |    json TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // id has no AUTOINCREMENT, so insertShowcase's caller supplies it; server_json alone may be
      // NULL.
      driver.execute(null, """
          |CREATE TABLE landscape_showcase (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    timestamp TEXT NOT NULL,
          |    group_count INTEGER NOT NULL,
          |    is_first_load INTEGER NOT NULL,
          |    version_check_timestamp INTEGER NOT NULL,
          |    server_json TEXT
          |)
          """.trimMargin(), 0)
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Int,
      newVersion: Int,
    ) {
    }
  }
}
