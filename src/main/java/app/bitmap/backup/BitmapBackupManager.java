/*
 * Keeps bitmaps in memory while a background thread writes them as PNG files in the app cache, and
 * hands them back on request. backup records a bitmap by name in a shared pending map and posts
 * runBackup to a HandlerThread that is created when needed. runBackup writes the file, recycles
 * the bitmap if it is still the one recorded, and quits the thread once the map is empty. restore
 * returns a still-pending bitmap directly; otherwise it decodes and deletes the saved file.
 */
package app.bitmap.backup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.log2.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BitmapBackupManager {
    private static BitmapBackupManager instance;
    private Handler handler;
    private Context context;
    /**
     * Maps each name to its bitmap while its backup is posted but not finished. If restore removes
     * an entry before the task ends, the caller owns that bitmap from then on.
     */
    private Map pendingBitmaps = new HashMap();

    private BitmapBackupManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is kept; later calls get the same instance whatever context
     * they pass.
     */
    public static synchronized BitmapBackupManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BitmapBackupManager.class){
                if (instance == null){
                    instance = new BitmapBackupManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * Runs under the lock from backup, so one worker thread exists at a time; after stopHandler
     * clears the field, the next backup starts a fresh thread.
     */
    private void initHandler() {
        if (handler == null) {
            AppLogger.logInfo("BitmapBackupManager", "initHandler: creating thread handler");
            HandlerThread thread = new HandlerThread("BitmapBackupManager thread");
            thread.start();
            Looper looper = thread.getLooper();
            handler = new Handler(looper);
        }
    }

    private void runBackup(String name, Bitmap bmp) {
        try {
            writeBackupFile(name, bmp);
        } catch (IOException e) {
            AppLogger.logInfo("BitmapBackupManager",
                    "backup: error occured " + e);
            e.printStackTrace();
        } finally {
            synchronized (this) {
                // This is an identity check. If restore already took this bitmap, or a later
                // backup under the same name stored another, the bitmap belongs to someone else
                // and is not recycled.
                if (pendingBitmaps.get(name) == bmp) {
                    pendingBitmaps.remove(name);
                    AppLogger.logInfo("BitmapBackupManager",
                            "backup: recycling %s %s ",
                            name, bmp);
                    bmp.recycle();
                }

                if (pendingBitmaps.isEmpty()) {
                    stopHandler();
                }
            }
        }
    }

    private void writeBackupFile(String name, Bitmap bmp) throws IOException {
        AppLogger.logInfo("BitmapBackupManager",
                "onBackup: name=%s, bmp=%s", name, bmp);

        File dir = new File(context.getCacheDir(), "photo_backup");

        if (!dir.exists() && !dir.mkdirs()) {
            AppLogger.logInfo("BitmapBackupManager",
                    "onBackup: can't create backup dir");
            return;
        }

        File file = new File(dir, name + ".bak");

        // If an old file can't be deleted, the method returns without writing, and runBackup still
        // recycles the bitmap in its finally block.
        if (file.exists() && !file.delete()) {
            AppLogger.logInfo("BitmapBackupManager",
                    "onBackup: can't remove previous file");

            return;
        }

        AppLogger.logInfo("BitmapBackupManager",
                "onBackup: compressing ...");

        if (bmp.isRecycled()) {
            AppLogger.logInfo("BitmapBackupManager",
                    "onBackup: bitmap has been recycled!!! Skipping backup");
            return;
        }

        try (FileOutputStream os = new FileOutputStream(file.getAbsolutePath())) {
            // PNG is lossless, so the quality value of 100 has no effect; the success flag is only
            // logged, and try-with-resources closes the stream.
            boolean ok = bmp.compress(Bitmap.CompressFormat.PNG, 100 ,os);
            AppLogger.logInfo("BitmapBackupManager",
                    "onBackup: compressed=%b", ok);
        }

    }

    /**
     * Returns null when the directory or file is missing. The file is deleted in finally whether
     * decoding succeeds or not, so each saved backup can be restored at most once.
     */
    private Bitmap decodeBackup(String name) {
        AppLogger.logInfo("BitmapBackupManager",
                "onRestore: name=%s", name);
        File dir = new File(context.getCacheDir(), "photo_backup");
        if (!dir.exists()) {
            AppLogger.logInfo("BitmapBackupManager",
                    "onRestore: backup dir does NOT exist");
            return null;
        }

        File file = new File(dir,name + ".bak");
        if (!file.exists()) {
            AppLogger.logInfo("BitmapBackupManager",
                    "onRestore: backup file does NOT exist!");
            return null;
        }

        AppLogger.logInfo("BitmapBackupManager",
                "onRestore: decoding ...");

        try {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } finally {
            AppLogger.logInfo("BitmapBackupManager",
                    "onRestore: removing backup file");
            file.delete();
        }
    }

    /**
     * Quitting the looper ends the HandlerThread. Clearing the field makes initHandler build a new
     * one, and runBackup calls this while holding the instance lock.
     */
    private void stopHandler() {
        AppLogger.logInfo("BitmapBackupManager",
                "recycleHandler: no tasks to do");
        if (handler != null) {
            handler.getLooper().quit();
            handler = null;
        }
    }

    public synchronized void backup(String name, Bitmap bmp) {
        AppLogger.logInfo("BitmapBackupManager",
                "backup: name=%s, bmp=%s", name, bmp);

        // A second backup for a name that is still pending is ignored. The new bitmap is neither
        // stored nor recycled here, and the first one is what gets written.
        if (pendingBitmaps.containsKey(name)) {
            AppLogger.logInfo("BitmapBackupManager",
                    "backup: bitmap with this name is already being processed");
            return;
        }

        pendingBitmaps.put(name, bmp);

        initHandler();

        handler.post(() -> runBackup(name, bmp));
    }

    public synchronized Bitmap restore(String name) {
        AppLogger.logInfo("BitmapBackupManager",
                "restore: name=%s", name);
        // Example: calling backup("a", b) and then restore("a") before the task runs returns b and
        // removes it from the map, so runBackup skips recycling it. The task still writes a.bak,
        // which a later restore("a") would decode and delete.
        Bitmap result = (Bitmap) pendingBitmaps.get(name);
        if (result != null) {
            AppLogger.logInfo("BitmapBackupManager",
                    "restore: cache hit", name);
            pendingBitmaps.remove(name);
            return result;
        }
        result = decodeBackup(name);
        AppLogger.logInfo("BitmapBackupManager",
                "restore: finished ok=%b", result != null);
        return result;
    }
}
