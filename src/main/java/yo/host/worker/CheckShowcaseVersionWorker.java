/*
 * Runs as a WorkManager job that asks the landscape showcase repository to load the showcase and,
 * after a load without error, may enqueue CheckNewLandscapesWorker. startWork passes its completer
 * through Host.INSTANCE.startLoading to checkForUpdates. If a load is already in progress, the
 * future completes with success at once; otherwise a load is requested and onShowcaseLoadFinished
 * is awaited. onShowcaseLoaded then turns the task's outcome into retry or success. Two schedules
 * exist, a periodic request and a delayed one-time request, each under its own unique name.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.core.DebugFlags;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.flags.AppBuildInfo;

import java.util.concurrent.TimeUnit;

import v4.Logger;

import rs.lib.mp.task.Task2;

import app.startup.Host;

import app.time.TimeUtils;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;

public class CheckShowcaseVersionWorker extends ListenableWorker {
    public CheckShowcaseVersionWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    /**
     * A load already running counts as success instead of starting a second request; otherwise
     * requestLoadShowcaseTask is called with true.
     */
    private void checkForUpdates(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        Logger.log("CheckShowcaseVersionWorker", "checkForUpdates: ...");
        LandscapeShowcaseRepository showcaseRepo = YoModel.INSTANCE.getShowcaseRepo();
        if (showcaseRepo.isShowcaseLoading()) {
            Logger.log("CheckShowcaseVersionWorker", "Task is already running");
            completer.set(ListenableWorker.Result.success());
            return;
        }
        showcaseRepo.requestLoadShowcaseTask(true);
        showcaseRepo.onShowcaseLoadFinished.addListener(value -> onShowcaseLoaded(completer, (Task2) value));
    }

    public static void enqueuePeriodic(Context context) {
        Logger.log("CheckShowcaseVersionWorker", "enqueue");
        WorkManager workManager = WorkManager.getInstance(context);
        boolean isDebug = DebugFlags.isDebug;
        // Release builds repeat every 25 hours and debug builds every 60 minutes, and each run
        // needs a connected network. KEEP leaves an existing "showcase" schedule untouched, so
        // calling this again does not reset its timer.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker.class, isDebug ? 60 : 25, isDebug ? TimeUnit.MINUTES : TimeUnit.HOURS).addTag("showcase").setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build();
        if (AppBuildInfo.workEnabled) {
            workManager.enqueueUniquePeriodicWork("showcase", ExistingPeriodicWorkPolicy.KEEP, request);
        }
    }

    public static void enqueueDelayed(long delayMs, Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        // Unlike the periodic request, this one-time request has no network constraint and runs
        // after delayMs milliseconds.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker.class).setInitialDelay(delayMs, TimeUnit.MILLISECONDS).build();
        if (AppBuildInfo.workEnabled) {
            // REPLACE under the name "showcase_delayed" swaps any queued one-time check for the new
            // delayed one.
            workManager.beginUniqueWork("showcase_delayed", ExistingWorkPolicy.REPLACE, request).enqueue();
        }
    }

    private void onShowcaseLoaded(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer, Task2 task2) {
        // Only a task that was not cancelled is examined, and its error is logged first, whether
        // it is null or not.
        if (!task2.isCancelled()) {
            Logger.log("CheckShowcaseVersionWorker", "doCheckForUpdates: finished task.getError()...\n" + task2.getError());
            if (task2.getError() != null) {
                // A load error returns Result.retry(), and the new-landscape check is skipped.
                completer.set(ListenableWorker.Result.retry());
                return;
            }
            scheduleNewLandscapesCheck();
            completer.set(ListenableWorker.Result.success());
        }
    }

    private void runCheck(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        checkForUpdates(completer);
    }

    private Object scheduleCheck(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        Host.INSTANCE.startLoading(() -> runCheck(completer));
        return this;
    }

    private void checkCancelled(ListenableFuture<ListenableWorker.Result> listenableFuture) {
        if (listenableFuture.isCancelled()) {
            onWorkerCancel();
        }
    }

    private void onWorkerCancel() {
        Logger.log("CheckShowcaseVersionWorker", "onWorkerCancel");
    }

    /**
     * Does nothing while a notification is already pending. A stored time of 0 means none was set
     * yet, so it becomes now plus NEW_LANDSCAPES_CHECK_INTERVAL_MS and this run does not enqueue.
     * For example, with now at 1,000 and an interval of 500 the time becomes 1,500; a later run at
     * 1,600 enqueues the worker, which then moves the time forward again.
     */
    private void scheduleNewLandscapesCheck() {
        if (!GeneralSettings.isNewLandscapesNotificationPending()) {
            long now = TimeUtils.currentGmt();
            long newLandscapesCheckGmt = GeneralSettings.getNewLandscapesCheckGmt();
            if (newLandscapesCheckGmt == 0) {
                newLandscapesCheckGmt = GeneralSettings.NEW_LANDSCAPES_CHECK_INTERVAL_MS + now;
                GeneralSettings.setNewLandscapesCheckGmt(newLandscapesCheckGmt);
            }
            // Debug builds and installs older than version 644 check right away
            if (DebugFlags.isDebug || GeneralOptions.INSTANCE.getInstallVersionCode() < 644) {
                newLandscapesCheckGmt = now;
            }
            if (now >= newLandscapesCheckGmt) {
                CheckNewLandscapesWorker.enqueue(getApplicationContext());
            }
        }
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        Logger.log("CheckShowcaseVersionWorker", "startWork");
        // The future completes only through the completer that is passed on to checkForUpdates and
        // onShowcaseLoaded.
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(completer -> scheduleCheck(completer));
        // The listener runs once the future is done; only cancellation is acted on, and only by
        // logging.
        future.addListener(() -> checkCancelled(future), WorkerExecutors.getExecutor());
        return future;
    }
}
