/*
 * Deletes cached server landscape directories that no known location or landscape setting refers
 * to, and optionally purges location appdata. onPurgeTime allows this at most once per interval,
 * using a persisted next-purge time. It then builds a composite task and hands it to the purge
 * manager in place of any earlier task. The landscape step gathers the short ids still in use and
 * lists the cache subdirectories outside that set. It returns a task that deletes those
 * directories when run.
 */
package app.startup;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import app.telemetry.CrashReporting;
import app.time.TimeUtils;

import kotlinx.coroutines.GlobalScope;

import rs.lib.mp.file.FileUtils;

import rs.lib.mp.file.FilePurgeManager;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.CoroutineTask;
import rs.lib.mp.task.Task2;

import v4.Logger;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.appdata.PurgeAppdataFilesTask;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.landscape.RandomLandscapeController;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.ServerLocationInfo;
import yo.lib.mp.model.options.GeneralSettings;

public class ServerCachePurger {
	/**
	 * 24 hours in milliseconds: 86,400,000.
	 */
	private static long purgeIntervalMs = 24 * 60 * 60 * 1000;

	private Task2 createPurgeTask() {
		CompositeTask result = new CompositeTask();

		boolean purgeAppdata = YoModel.remoteConfig.getBoolean("purge_appdata");
		if (purgeAppdata) {
			Task2 purgeLocationAppdata = new PurgeAppdataFilesTask();
			result.add(purgeLocationAppdata);
		}
		Set<String> idList = LocationInfoCollection.cloneCollectedIds();


		// A null task means there is nothing to list, so the composite may hold only the appdata
		// step, or nothing at all.
		Task2 purgeLandscapesTask = createRemoveUnusedLandscapesTask(idList);
		if (purgeLandscapesTask != null) {
			result.add(purgeLandscapesTask);
		}

		return result;
	}

	private Task2 createRemoveUnusedLandscapesTask(Set<String> idList) {
		String directoryName = LandscapeServer.getCachePath();
		File cacheDir = new File(directoryName);
		if (!cacheDir.exists()) return null;

        // Despite its name, this set collects the short ids of remote landscapes to keep;
        // directories named by them survive.
        Set<String> unusedLandscapeIdSet = new HashSet<String>();
		for (String id: idList) {
			LocationInfo locationInfo = LocationInfoCollection.get(id);
            ServerLocationInfo serverLocationInfo = locationInfo.getServerInfo();
            // For a district whose city record is missing, the inconsistency is reported and the
            // location contributes no id to keep.
            if (serverLocationInfo.isDistrict()) {
                String cityId = LocationId.normalizeId(serverLocationInfo.getCityId());
				LocationInfo cityLocationInfo = LocationInfoCollection.getOrNull(cityId);

				boolean isBroken = cityLocationInfo == null;
				if (isBroken) {
                    CrashReporting.setStringKey("locationId", id);
                    CrashReporting.setStringKey("cityId", cityId);
                    CrashReporting.recordException(new IllegalStateException("cityInfo missing"));
                    continue;
                }
            }

			String landscapeId = locationInfo.findLandscapeId();
			if (landscapeId == null) continue;

			// Only remote landscape ids are kept, reduced to the short form that is matched
			// against directory names.
			if (!LandscapeInfo.isRemote(landscapeId)) continue;
            unusedLandscapeIdSet.add(LandscapeServer.parseShortId(landscapeId));
		}

		YoModel model = YoModel.INSTANCE;

		// Besides the locations, the default landscape, the geo location's landscape and the
		// random controller's current and next ones are kept too.
		String defaultLandscapeId = model.getLandscapeManager().getDefaultLandscapeId();
		if (LandscapeInfo.isRemote(defaultLandscapeId)) {
            unusedLandscapeIdSet.add(LandscapeServer.parseShortId(defaultLandscapeId));
        }

		String geoLandscapeId = Host.INSTANCE.getModel().getLocationManager().getGeoLocationInfo().getLandscapeId();
		if (geoLandscapeId != null && LandscapeInfo.isRemote(geoLandscapeId)) {
            unusedLandscapeIdSet.add(LandscapeServer.parseShortId(geoLandscapeId));
        }

		RandomLandscapeController randomController = model.getLandscapeManager().getRandomController();
		String currentId = randomController.getCurrentId();
		if (LandscapeInfo.isRemote(currentId)) unusedLandscapeIdSet.add(LandscapeServer.parseShortId(currentId));
		String nextId = randomController.getNextId();
		if (nextId != null &&  LandscapeInfo.isRemote(nextId)) unusedLandscapeIdSet.add(LandscapeServer.parseShortId(nextId));

		final File[] unused = cacheDir.listFiles((dir, name)->isUnusedLandscapeDir(unusedLandscapeIdSet, dir, name));

		// listFiles returns null when the directory can't be read, and then no task is made.
		if (unused == null) {
			return null;
		}

		if (unused.length > 0) {
			Logger.e("createPurgeUnusedServerPhotoLandscapesTask: total to remove " + unused.length);
		}

		// Deletion waits until the task runs, but the array is fixed here, so directories created
		// later are not touched.
		return new CoroutineTask(GlobalScope.INSTANCE) {
			@Override
			public void doRun() {
				for (File srvLandscapeDir: unused) {
					Logger.e("createPurgeUnusedServerPhotoLandscapesTask: removing " + srvLandscapeDir.getAbsolutePath());
					FileUtils.deleteDirectory(srvLandscapeDir);
				}
			}
		};
	}

	private static boolean isUnusedLandscapeDir(Set<String> unusedLandscapeIdSet, File dir, String name) {
		File fullPath = new File(dir, name);
		// Plain files in the cache directory are never deleted; a subdirectory is deleted unless
		// its name is one of the kept short ids.
		if (!fullPath.isDirectory()) return false;
		if (unusedLandscapeIdSet.contains(name)) return false;
		String landscapeId = LandscapeServer.resolvePhotoLandscapeId(name);

		LandscapeInfoCollection.getOrNull(landscapeId);
		return true;
	}

	public void onPurgeTime() {
		Logger.e("onPurgeTime()");
		long nextPurgeGmt = GeneralSettings.getNextFilesPurgeGmt();
		long gmt = TimeUtils.getCurrentGmt();
		// Returns early while the stored time is set and not yet passed; an unset value lets the
		// purge proceed.
		if (!TimeUtils.isUnset(nextPurgeGmt) && gmt <= nextPurgeGmt) {
			return;
		}

		// The next time is stored before the task is built, so an exception while building still
		// leaves a full interval before the next attempt.
		nextPurgeGmt = gmt + purgeIntervalMs;
		GeneralSettings.setNextFilesPurgeGmt(nextPurgeGmt);

		Task2 purgeFilesTask = createPurgeTask();
		FilePurgeManager.INSTANCE.replacePurgeTask(purgeFilesTask);
	}
}
