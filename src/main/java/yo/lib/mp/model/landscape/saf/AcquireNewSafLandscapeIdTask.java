/*
 * Acquires a new landscape id as a document URI inside the SAF storage directory, and falls back
 * to the plain-file task when that directory is unavailable. doStart checks availability first. If
 * the directory is missing, doStart forgets the remembered folder, notifies listeners through
 * LandscapeStorageNotifier and creates a child file task. doRun then either delegates to that
 * child and copies its name and id, or finds or creates the MY directory and a child entry named
 * "p" plus the current milliseconds, and sets that entry's URI string as the id.
 */
package yo.lib.mp.model.landscape.saf;

import android.net.Uri;

import app.core.Clock;
import app.core.Log2;

import androidx.documentfile.provider.DocumentFile;

import storage.DocumentFileFinder;

import yo.lib.mp.model.YoStorageExtensionsKt;
import yo.lib.mp.model.landscape.AcquireNewFileLandscapeIdTask;
import yo.lib.mp.model.landscape.AcquireNewLandscapeIdTask;
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier;
import yo.lib.mp.model.storage.YoStorage;

public final class AcquireNewSafLandscapeIdTask extends AcquireNewLandscapeIdTask {
    private AcquireNewFileLandscapeIdTask childTask;

    @Override
    public void doRun() {
        Uri uri;
        String uriString;
        // The child exists only when doStart found the storage directory unavailable; otherwise
        // the SAF path below runs.
        AcquireNewFileLandscapeIdTask acquireNewFileLandscapeIdTask = this.childTask;
        if (acquireNewFileLandscapeIdTask != null) {
            // Calls the child's doRun directly on this task's thread instead of starting it as a
            // separate task.
            acquireNewFileLandscapeIdTask.doRun();
            setLandscapeName(acquireNewFileLandscapeIdTask.getLandscapeName());
            setId(acquireNewFileLandscapeIdTask.getId());
            return;
        }
        Log2.logToOutputs("AuthorLandscape.LandscapeStorage", "acquiring landscape id ...");
        LandscapeStorage landscapeStorage = YoStorageExtensionsKt.getLandscapeStorage(YoStorage.INSTANCE);
        DocumentFile findOrCreateDir = landscapeStorage.findOrCreateDir(LandscapeStorage.StorageDirType.MY);
        // Returns without calling setId when the MY directory cannot be found or created.
        if (findOrCreateDir == null) {
            return;
        }
        setLandscapeName("p" + Clock.currentTimeMs());
        String id = null;
        String landscapeName = getLandscapeName();
        if (landscapeName == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        DocumentFile findOrCreateChild = DocumentFileFinder.INSTANCE.findOrCreateChild(findOrCreateDir, landscapeName);
        // Any null in this chain of child entry, URI or string leaves id null, so setId receives
        // null to mark failure.
        if (findOrCreateChild != null && (uri = findOrCreateChild.getUri()) != null && (uriString = uri.toString()) != null) {
            Log2.logToOutputs("AuthorLandscape.LandscapeStorage", "new landscape id " + uriString);
            id = uriString;
        }
        setId(id);
    }

    @Override
    protected void doStart() {
        LandscapeStorage landscapeStorage = YoStorageExtensionsKt.getLandscapeStorage(YoStorage.INSTANCE);
        if (!landscapeStorage.isStorageDirAvailable()) {
            Log2.logToOutputs("AuthorLandscape.LandscapeStorage", "SAF storage NOT available");
            // The notifier fires after the folder is forgotten, so listeners see the cleared
            // state.
            landscapeStorage.forgetCurrentStorageFolder();
            LandscapeStorageNotifier.INSTANCE.dispatchMajorChange();
            this.childTask = new AcquireNewFileLandscapeIdTask();
        }
        super.doStart();
    }
}
