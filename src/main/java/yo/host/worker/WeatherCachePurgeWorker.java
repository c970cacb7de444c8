/*
 * Runs a periodic WorkManager job that purges the weather cache with a WeatherCachePurgeTask.
 * startWork hands its completer through Host.INSTANCE.startLoading to attachCompleter, which
 * stores it and starts the task. The task's finish signal then completes the future with success.
 * The purgeTask field marks a run in progress: onPurgeFinished and cancelTask both clear it, and a
 * finish that arrives after it has been cleared leaves the completer alone.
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
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.flags.AppBuildInfo;

import java.util.concurrent.TimeUnit;

import v4.Logger;

import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import app.startup.Host;

import app.weather2.WeatherCachePurgeTask;

public class WeatherCachePurgeWorker extends ListenableWorker {
    private CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;
    private WeatherCachePurgeTask purgeTask;

    public WeatherCachePurgeWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    public static void enqueue(Context context) {
        Logger.log("WeatherCachePurgeWorker", "enqueue");
        boolean isDebug = DebugFlags.isDebug;
        // Debug builds purge every 45 minutes and release builds every 8 days; the empty
        // constraints builder adds no conditions. KEEP leaves an existing "weather_cache" schedule
        // in place.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WeatherCachePurgeWorker.class, isDebug ? 45 : 8, isDebug ? TimeUnit.MINUTES : TimeUnit.DAYS).addTag("weather_cache").setConstraints(new Constraints.Builder().build()).build();
        WorkManager workManager = WorkManager.getInstance(context);
        if (AppBuildInfo.workEnabled) {
            workManager.enqueueUniquePeriodicWork("weather_cache", ExistingPeriodicWorkPolicy.KEEP, request);
        }
    }

    private void onPurgeFinished(TaskEvent taskEvent) {
        Logger.log("WeatherCachePurgeWorker", "finished");
        // After cancelTask has cleared the field, a late finish signal returns here without
        // setting the completer.
        if (this.purgeTask == null) {
            return;
        }
        this.purgeTask = null;
        this.completer.set(ListenableWorker.Result.success());
    }

    private void attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        this.completer = completer;
        startPurge();
    }

    private Object scheduleAttach(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        Host.INSTANCE.startLoading(() -> attachCompleter(completer));
        return this;
    }

    private void checkCancelled(ListenableFuture<ListenableWorker.Result> listenableFuture) {
        if (listenableFuture.isCancelled()) {
            cancelTask();
        }
    }

    /**
     * Cancels the running task, if there is one, and drops the reference so that onPurgeFinished
     * ignores its finish.
     */
    private void cancelTask() {
        Logger.log("WeatherCachePurgeWorker", "onWorkerCancel");
        Task2 task2 = this.purgeTask;
        if (task2 != null) {
            task2.cancel();
            this.purgeTask = null;
        }
    }

    private void startPurge() {
        Logger.log("WeatherCachePurgeWorker", "startTask");
        WeatherCachePurgeTask weatherCachePurgeTask = new WeatherCachePurgeTask();
        this.purgeTask = weatherCachePurgeTask;
        // The listener is attached before start, so no finish signal sent after start is missed.
        weatherCachePurgeTask.onFinishSignal.addListener(value -> onPurgeFinished((TaskEvent) value));
        this.purgeTask.start();
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        Logger.log("WeatherCachePurgeWorker", "startWork");
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(completer -> scheduleAttach(completer));
        // When the future is cancelled, this listener cancels the purge task on the
        // WorkerExecutors executor.
        future.addListener(() -> checkCancelled(future), WorkerExecutors.getExecutor());
        return future;
    }
}
