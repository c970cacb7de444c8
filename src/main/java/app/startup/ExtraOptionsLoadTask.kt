/*
 * Extends options loading with migration steps. Once the options JSON has been read, each
 * migration task is built over that JSON and queued as a child only if it reports a need.
 */
package app.startup

import app.migration.ImportLocationsTask
import app.migration.SaveLocationsJsonTask
import app.migration.SaveRandomLocationTask
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.options.OptionsLoadTask

class ExtraOptionsLoadTask(options: Options) : OptionsLoadTask(options) {
    override fun doAfterOptionsRead() {
        val locationJsonTask = SaveLocationsJsonTask(json)
        if (locationJsonTask.getNeed()) {
            // The two location tasks are added with the same arguments, with the JSON save queued
            // before the import.
            add(locationJsonTask, false, "successive")
        }

        val locationsImportTask = ImportLocationsTask(json)
        if (locationsImportTask.getNeed()) {
            add(locationsImportTask, false, "successive")
        }

        // The random-location save is considered only when installVersionCode is below 1184, and
        // it is added with add's default arguments.
        if (GeneralOptions.installVersionCode < 1184) {
            val randomLocationTask = SaveRandomLocationTask(json)
            if (randomLocationTask.getNeed()) {
                add(randomLocationTask)
            }
        }
    }
}
