/*
 * Fills the given CompositeTask with one-time upgrade steps, chosen from the install version code,
 * the edition, the SDK level and flags kept in GeneralSettings. Some steps change settings at
 * once, while addMigrationTasks runs; others are added as tasks and run only when the composite
 * runs, in the order they were added. Each flagged step writes its flag when done, so later
 * launches skip it. WeatherProviderMigrationTask has no guard and is queued on every call.
 */
package app.migration;

import android.content.Context;
import android.os.Build;

import java.io.File;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import landscape.migration.MoveLandscapesToPermittedStorageTask;

import app.core.Clock;

import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.CoroutineTask;

import v4.AppContext;
import v4.Logger;

import yo.lib.mp.model.Edition;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;
import yo.lib.mp.model.storage.YoStorage;

public class MigrationController {

    /**
     * Read when the controller is built; the database-drop task uses it to resolve database file
     * paths.
     */
    private Context context = AppContext.getInstance().getContext();

    public void addMigrationTasks(CompositeTask list) {
        // Installs older than code 844 that recorded launches but no activity sessions get the
        // launch count copied over; for example 5 launches and 0 sessions leave the session count
        // at 5. After the copy the count is non-zero, so the step does not repeat.
        if (GeneralOptions.INSTANCE.getInstallVersionCode() < 844){
            if (GeneralSettings.getActivitySessionCount() == 0 && GeneralSettings.getLaunchCount() > 0){
                GeneralSettings.setActivitySessionCount(GeneralSettings.getLaunchCount());
            }
        }

        if (GeneralOptions.INSTANCE.getInstallVersionCode() < 1335) {
            // Runs at once; the seen flag it sets is also its guard, so the two resets happen only
            // once.
            if(!GeneralOptions.getSeenLandscapeButtonMoved_2_35()) {
                GeneralOptions.setSeenLandscapeButtonMoved_2_35(true);
                GeneralOptions.setWasAnyLandscapeSelected(false);
                GeneralOptions.setWasLandscapeButtonTapped(false);
            }
        }

        if (YoModel.INSTANCE.getEdition() == Edition.UNLIMITED) {
            // The SDK level, the install code and the migrated flag must all pass; the task's
            // doFinish sets that flag.
            if (android.os.Build.VERSION.SDK_INT < 29
                    && GeneralOptions.INSTANCE.getInstallVersionCode() < 694
                    && !GeneralSettings.getBoolean("unlimited_landscape_references_migrated", false)) {
                list.add(new UnlimitedLandscapeReferencesRenameTask());
            }
        }

        if (GeneralOptions.INSTANCE.getInstallVersionCode() < 655) {
            if(!GeneralSettings.getBoolean("weather_database_droped", false)) {
                // Runs on the IO dispatcher because it deletes files. The flag is written only
                // after the three delete calls, so a run cut short before then is queued again on
                // the next launch.
                list.add(new CoroutineTask(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO())) {
                    @Override
                    public void doRun() {
                        Context context = MigrationController.this.context;
                        File file = context.getDatabasePath("weather.db");
                        file.delete();
                        File file1 = context.getDatabasePath("weather.db-shm");
                        file1.delete();
                        File file2 = context.getDatabasePath("weather.db-wal");
                        file2.delete();
                        GeneralSettings.setBoolean("weather_database_droped", true);
                    }
                });
            }
        }
        
        if (GeneralOptions.INSTANCE.getInstallVersionCode() < 1006) {
            if(!GeneralSettings.getBoolean("upgraded_to_2_27_7", false)) {
                // Applied at once, together with its flag.
                GeneralOptions.INSTANCE.setWasPhotoLandscapeMade(false);
                GeneralOptions.setNextOfferLaunchCount("photoLandscape", 0L);
                GeneralSettings.setBoolean("upgraded_to_2_27_7", true);
            }
        }

        // Uses <= unlike the other checks, so install code 1045 itself is included.
        if (GeneralOptions.INSTANCE.getInstallVersionCode() <= 1045) {
            if(!GeneralSettings.getBoolean("upgraded_to_2_29_16", false)) {
                Logger.log("MigrationController", "upgraded_to_2_29_16");

                // The trial reset below happens now, but the flag is set only inside the queued
                // task, so if that task does not run the reset repeats on the next launch.
                LandscapeInfo landscapeInfo = LandscapeInfoCollection.getOrNull("com.yowindow.ocean");
                landscapeInfo.setTrialDaysCounter(7);
                landscapeInfo.setTrialTimestamp(Clock.now());
                landscapeInfo.setRewardedTrial(false);
                landscapeInfo.apply();

                list.add(new CoroutineTask(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO())) {
                    @Override
                    public void doRun() {
                        YoModel.INSTANCE.getShowcaseRepo().deleteShowcaseRecords();
                        GeneralSettings.setBoolean("upgraded_to_2_29_16", true);
                    }
                });
            }
        }

        if (GeneralOptions.INSTANCE.getInstallVersionCode() < 1799) {
            if(!GeneralSettings.getBoolean("upgraded_to_2_45_24", false)) {

                // Each of these five landscapes has the transform of orientation infos 1 and 2
                // cleared and is then applied on its own.
                String[] IDS = {
                    "com.yowindow.town",
                    "com.yowindow.seaside",
                    "com.yowindow.station",
                    "com.yowindow.americana",
                    "com.yowindow.airport"
                };

                for(int i = 0; i < IDS.length; i++) {
                    LandscapeInfo landscapeInfo = LandscapeInfoCollection.getOrNull(IDS[i]);
                    landscapeInfo.getOrientationInfo(1).transform = null;
                    landscapeInfo.getOrientationInfo(2).transform = null;
                    landscapeInfo.apply();
                }

                GeneralSettings.setBoolean("upgraded_to_2_45_24", true);
            }
        }

        // Queued unconditionally; once both provider ids on the geo location are null, the task
        // only finishes.
        list.add(new WeatherProviderMigrationTask());

        // Guarded by its own settings accessor rather than a named boolean key.
        if (GeneralOptions.INSTANCE.getInstallVersionCode() < 904 && !GeneralSettings.isFixAerisStationPrefixesMigrated()) {
            list.add(new FixAerisStationPrefixesTask());
        }

        // Queued only when the task reports it can run and landscape storage access is
        // initialized.
        boolean isYoWindowLandscapesMigrationNeeded = MoveLandscapesToPermittedStorageTask.canRun() && YoStorage.getLandscapeStorageAccess().isInitialized();

        if (isYoWindowLandscapesMigrationNeeded) {
            list.add(new MoveLandscapesToPermittedStorageTask());
        }
    }
}
