/*
 * Runs as a WorkManager job that decides whether new landscapes or landscape groups are waiting to
 * be announced. startWork builds a future and hands its completer, through
 * Host.INSTANCE.startLoading, to attachCompleter, which stores it in a field and starts a showcase
 * database read. When a read finishes, completeWhenLoaded goes on only if the showcase model is
 * loaded. It then scans the model, records the result in GeneralSettings and analytics, and
 * completes the future with success. The completer field is shared by these steps, so
 * attachCompleter must run before any read callback.
 */
package yo.host.worker;

import app.telemetry.Analytics;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.core.Clock;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.flags.AppBuildInfo;

import app.util2.AppInitializer;

import java.util.HashMap;

import v4.Logger;

import rs.lib.mp.task.Task2;

import app.startup.Host;

import app.time.TimeUtils;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.landscape.showcase.GroupModel;
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository;
import yo.lib.mp.model.landscape.showcase.LocalGroupModel;
import yo.lib.mp.model.landscape.showcase.ShowcaseModel;
import yo.lib.mp.model.options.GeneralSettings;

public class CheckNewLandscapesWorker extends ListenableWorker {
    /**
     * Set by attachCompleter and read by completeWhenLoaded; it is null until the startup callback
     * has run.
     */
    private CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;

    public CheckNewLandscapesWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    /**
     * Called after each showcase read; while the model is not loaded it returns without
     * completing, and the future stays pending.
     */
    private void completeWhenLoaded() {
        if (!YoModel.INSTANCE.getShowcaseRepo().getShowcaseModel().isLoaded()) {
            return;
        }
        checkNewLandscapesAndGroups();
        this.completer.set(ListenableWorker.Result.success());
        Logger.log("CheckNewLandscapesWorker", "finished");
    }

    /**
     * KEEP under the name "show_whats_new" drops a new request while one is still pending or
     * running. Nothing is enqueued when AppBuildInfo.workEnabled is false.
     */
    public static void enqueue(Context context) {
        Logger.log("CheckNewLandscapesWorker", "enqueue");
        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckNewLandscapesWorker.class).build();
        if (AppBuildInfo.workEnabled) {
            workManager.beginUniqueWork("show_whats_new", ExistingWorkPolicy.KEEP, request).enqueue();
        }
    }

    private void onShowcaseRead(Task2 task2) {
        completeWhenLoaded();
    }

    private void attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        this.completer = completer;
        loadShowcase();
    }

    /**
     * The returned object only serves as the debug tag that CallbackToFutureAdapter gives the
     * future; the completer is passed on here, not completed.
     */
    private Object scheduleAttach(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        Host.INSTANCE.startLoading(() -> attachCompleter(completer));
        return this;
    }

    /**
     * Runs once the future is done; only a cancelled future is acted on, and only by logging.
     */
    private void checkCancelled(ListenableFuture<ListenableWorker.Result> listenableFuture) {
        if (listenableFuture.isCancelled()) {
            onWorkerCancel(listenableFuture);
        }
    }

    private void onWorkerCancel(ListenableFuture<ListenableWorker.Result> listenableFuture) {
        Logger.log("CheckNewLandscapesWorker", "onWorkerCancel");
    }

    /**
     * Scans the groups in order and stops at the first hit: a group whose local model is new and
     * not yet notified, or a landscape of that group found in LandscapeInfoCollection that is new
     * and not notified. Landscapes missing from the collection are skipped. For example, if group
     * one has nothing new and the third landscape of group two is new, the scan ends there with
     * hasNew true.
     */
    private void checkNewLandscapesAndGroups() {
        Clock.getInstance().flush();
        ShowcaseModel showcaseModel = YoModel.INSTANCE.getShowcaseRepo().getShowcaseModel();
        long currentTimeMillis = System.currentTimeMillis();
        boolean hasNew = false;
        for (int i = 0; i < showcaseModel.getGroups().size(); i++) {
            GroupModel groupModel = showcaseModel.getGroups().get(i);
            LocalGroupModel localModel = groupModel.getLocalModel();
            if (localModel.isNew && !localModel.isNotified) {
                hasNew = true;
                break;
            }
            // Landscapes of group "13" are not checked one by one
            if (!"13".equals("" + groupModel.getGroupId())) {
                for (int j = 0; j < groupModel.serverModel.landscapes.size(); j++) {
                    LandscapeInfo landscapeInfo = LandscapeInfoCollection.getOrNull(LandscapeServer.resolvePhotoLandscapeId(Integer.toString(groupModel.serverModel.landscapes.get(j).id)));
                    if (landscapeInfo != null && landscapeInfo.isNew() && !landscapeInfo.isNotified()) {
                        hasNew = true;
                        break;
                    }
                }
                // The inner break leaves only the landscape loop, so the flag is checked again to
                // leave the group loop.
                if (hasNew) {
                    break;
                }
            }
        }
        Logger.logFormat("CheckNewLandscapesWorker", "checkNewLandscapesAndGroups: hasNew=%b, %d ms", Boolean.valueOf(hasNew), Long.valueOf(System.currentTimeMillis() - currentTimeMillis));
        HashMap hashMap = new HashMap();
        hashMap.put("have_new", Boolean.toString(hasNew));
        Analytics.logEvent("new_landscapes_check", hashMap);
        // This method only ever sets the pending flag to true and never clears it.
        if (hasNew) {
            GeneralSettings.setNewLandscapesNotificationPending(true);
            Analytics.logEvent("new_landscapes_notif_pending", null);
        }
        // The next check time moves one interval past now whatever hasNew is;
        // CheckShowcaseVersionWorker compares it with the clock before it enqueues this worker
        // again.
        GeneralSettings.setNewLandscapesCheckGmt(TimeUtils.currentGmt() + GeneralSettings.NEW_LANDSCAPES_CHECK_INTERVAL_MS);
    }

    public void loadShowcase() {
        // Initialization runs before the repository is fetched from YoModel and read.
        AppInitializer.ensureInitialized();
        LandscapeShowcaseRepository showcaseRepo = YoModel.INSTANCE.getShowcaseRepo();
        // The listener is added before the read starts, so a read that finishes at once is seen
        // by this worker too.
        showcaseRepo.onReadShowcaseFinished.addListener(value -> onShowcaseRead((Task2) value));
        showcaseRepo.readShowcaseDatabase();
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        Logger.log("CheckNewLandscapesWorker", "startWork");
        // getFuture calls scheduleAttach at once with the completer; the work ends only when
        // completeWhenLoaded sets success.
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(completer -> scheduleAttach(completer));
        future.addListener(() -> checkCancelled(future), WorkerExecutors.getExecutor());
        return future;
    }
}
