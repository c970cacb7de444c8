/*
 * Runs a storage-permission wizard so that authored landscapes in the legacy external folder can
 * be migrated. isMigrationNeeded lets the guide through only on API 29 or higher, while toShow is
 * set and the landscapes are not yet moved, at most once a day, with read permission, and when the
 * legacy folder holds landscape files. onLaunch builds the wizard, subscribes resultListener and
 * stamps the offer time. The listener saves the wizard's show-again choice, then completes the
 * guide and migrates on an OK result. If finish is requested before the wizard reports, the
 * listener only saves the choice, and onStart disposes the wizard.
 */
package app.guide

import android.Manifest
import android.content.Context
import android.os.Build
import app.activity.Screen
import app.activity.StoragePermissionWizard
import app.guide2.TimerGuide
import app.migration.MigrationStarter
import g5.PermissionHelper
import photo.PhotoLandscapeHelper
import app.time.TimeUtils
import app.image.Checks as Assert
import java.io.File
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

/**
 * Offers to migrate authored landscapes stored in the legacy external storage folder.
 */
class AndroidQMigrationGuide: TimerGuide {
    constructor(host: MainGuideController): super(host) {
    }

    /**
     * Set only between onLaunch and the wizard's result or a finish handled in onStart; onLaunch
     * asserts it is null so two wizards are never open at once.
     */
    private var wizard: StoragePermissionWizard? = null

    private val resultListener = object : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            handleWizardResult(e as StoragePermissionWizard.StorageResult)
        }

        fun handleWizardResult(result: StoragePermissionWizard.StorageResult) {
            // Must run before the field is cleared, because the show-again choice is read from the
            // wizard itself.
            GeneralOptions.authoredLandscapesAndroidQMigrationGuide.toShow = checkNotNull(this@AndroidQMigrationGuide.wizard).isShowAgain()
            this@AndroidQMigrationGuide.wizard = null

            // A finish request skips both complete() and the migration, but the show-again choice
            // above is still stored.
            if (this@AndroidQMigrationGuide.finishRequested) return

            this@AndroidQMigrationGuide.complete()

            if (result == StoragePermissionWizard.StorageResult.OK) {
                this@AndroidQMigrationGuide.startLegacyMigration()
            }
        }
    }

    override fun onLaunch() {
        Assert.assertNull(this.wizard, "Wizard NOT null")
        val fragment = (host as MainGuideController).mainFragment
        val wizard = StoragePermissionWizard(fragment, fragment.activityResultController)
        wizard.resultEvent.add(this.resultListener)
        wizard.start(Screen.MIGRATION)
        this.wizard = wizard
        GeneralOptions.authoredLandscapesAndroidQMigrationGuide.timestamp = TimeUtils.now()
    }

    override fun onStart() {
        super.onStart()
        if (this.finishRequested) {
            this.wizard?.dispose()
            this.wizard = null
        }
    }

    /**
     * Starts the background migration of authored landscapes from the legacy location.
     */
    private fun startLegacyMigration() {
        MigrationStarter().start()
    }

    companion object {
        fun isMigrationNeeded(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < 29) return false
            val options = GeneralOptions.authoredLandscapesAndroidQMigrationGuide
            if (!options.toShow) return false
            if (GeneralSettings.areLegacyLandscapesMovedToStorage) return false
            val now = TimeUtils.now()
            val time = options.timestamp
            // at most once a day
            if (!TimeUtils.isUnset(time) && (now - time) < 86400000L) return false
            if (!PermissionHelper.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) return false
            val helper = PhotoLandscapeHelper(context)

            val folder = helper.getDirectory(1)
            val files = PhotoLandscapeHelper.listLandscapeFiles(File(folder))

            // An empty legacy folder clears toShow for good, so later calls stop at the flag check
            // without listing files again.
            if (files.isEmpty()) {
                options.toShow = false
                return false
            }

            return true
        }
    }
}
