/*
 * Runs a tap-to-erase color pass over a mask bitmap on a dedicated worker thread and keeps an undo
 * stack of PNG snapshots. A tap accepted by onTouch samples the photo pixel and sends message 2 to
 * the UI handler. That step sets the source bitmap and forwards message 3 to the worker, which
 * snapshots or creates the mask, erases at the sample, queues a PNG compression and answers with
 * message 4. Both handlers route into handleMessage, and maskReady stays closed while a
 * compression is queued.
 */
package yo.valdero.core;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import graphics.BitmapCodec;
import app.log2.AppLogger;
import yo.lib.valdero.colorkill.ColorKiller;

public class ColorKillController implements Handler.Callback {

    private final DrawingView view;

    private ColorKiller killer;

    private Handler workerHandler;
    private Handler uiHandler;

    /**
     * Closed by compressAsync and reopened after compressMask finishes. It starts open, so the
     * first wait returns at once.
     */
    private ConditionVariable maskReady;

    private boolean touching;
    private long downTime;

    private RectF bounds;

    private float downX = 0;
    private float downY = 0;

    private Bitmap mask;

    private boolean preparing;

    /**
     * Set by requestDispose. Once set, message 2 and message 4 handling does nothing.
     */
    private boolean finished;

    /**
     * PNG bytes of the latest compressed mask. It is null when a fresh mask was just created or
     * after reset, which reloadMask treats as nothing to reload.
     */
    private byte[] maskBytes;

    private ColorKillListener listener;

    /**
     * PNG snapshots taken before each erase, newest last; undo pops from the end.
     */
    private List<byte[]> undoStack = new ArrayList<>();

    /**
     * Photo pixel color and position captured at the tap on the UI thread, read later by the
     * worker in message 3.
     */
    private static class ColorSample {
        int color, x, y;
    }
    private ColorSample sample;



    public interface ColorKillListener {
        void onMaskPrepared();
        void onColorKillStarted();
        void onColorKillFinished();
    }

    /**
     * Encodes the whole mask as lossless PNG into maskBytes on the calling thread, so mask must be
     * non-null here.
     */
    private void compressMask() {
        AppLogger.logInfo("ColorKillController", "compressMask: ...");
        long ms = System.currentTimeMillis();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        mask.compress(Bitmap.CompressFormat.PNG, 100, os);
        maskBytes = os.toByteArray();
        long m = System.currentTimeMillis() - ms;
        AppLogger.logInfo("ColorKillController", "compressMask: finished in %d ms", m);
    }

    /**
     * Closing before posting means a reader arriving between the post and the compression waits
     * for the new bytes instead of reading stale ones.
     */
    private void compressAsync() {
        AppLogger.logInfo("ColorKillController", "compressAsync:");
        maskReady.close();
        workerHandler.post(this::compressAndOpen);
    }

    private byte[] awaitMaskBytes() {
        maskReady.block();
        return maskBytes;
    }

    private void compressAndOpen() {
        compressMask();
        maskReady.open();
    }

    /**
     * Posted by requestDispose, so resources are released only after every worker task queued
     * before it.
     */
    private void finishDispose() {
        releaseResources();
    }

    private void notifyColorKillFinished() {
        AppLogger.logInfo("ColorKillController", "onColorKillFinished");
        if (finished) {
            return;
        }
        if (listener != null) {
            listener.onColorKillFinished();
        }
    }

    /**
     * Reached through finishDispose on the worker. Quitting the looper ends the worker thread once
     * the current message returns and discards anything still queued.
     */
    private void releaseResources() {
        workerHandler.getLooper().quit();
        workerHandler = null;
        killer.releaseOverlay();
        killer = null;
        BitmapCodec.recycle(mask);
        mask = null;
        if (undoStack.isEmpty()) {
            undoStack.clear();
        }
    }

    /**
     * Runs on the UI thread from onTouch. The pixel is read here, before the handoff, and the rest
     * continues through message 2.
     */
    private void startColorKill(int x, int y) {
        AppLogger.logInfo("ColorKillController", "onStartColorKill: x=%d, y=%d", x, y);
        if (listener != null) {
            listener.onColorKillStarted();
        }
        sample = new ColorSample();
        sample.color = view.getPhoto().getPixel(x, y);
        sample.x = x;
        sample.y = y;
        uiHandler.obtainMessage(2).sendToTarget();
    }

    /**
     * Runs on the worker before each erase. If a mask exists, its current state is pushed onto the
     * undo stack so undo restores the pre-tap mask. Otherwise a new mask is built from the photo
     * and maskBytes is cleared, since no snapshot matches it yet.
     */
    private void prepareMask() {
        preparing = true;
        // save to stack
        if (mask != null) {
            // Compressed here on the worker, since a compression queued behind this message
            // cannot run until it returns.
            compressMask();
            byte[] bytes = maskBytes;
            undoStack.add(bytes);
            AppLogger.logInfo("ColorKillController", "prepareMask: saving mask to stack. Stack size %d", undoStack.size());
        }
        // create if needed
        if (mask == null) {
            mask = BitmapCodec.createMask(view.getPhoto());
            maskBytes = null;
        }

        preparing = false;
    }

    private void recordTouch(long now, float x, float y) {
        downTime = now;
        downX = x;
        downY = y;
    }

    public void cancelTouch() {
        touching = false;
    }

    public void requestDispose() {
        finished = true;
        workerHandler.post(this::finishDispose);
    }

    public Bitmap getMask() {
        return mask;
    }

    /**
     * Shared callback of both handlers: message 2 runs on the UI thread, 3 on the worker, and 4 on
     * the UI thread again. The finished checks let a disposal requested mid-sequence drop the
     * remaining UI steps.
     */
    @Override
    public boolean handleMessage(Message msg) {
        AppLogger.logDebug("ColorKillController", "handleMessage: %s", msg);
        switch (msg.what) {
            case 2:
            {
                if (finished) {
                    break;
                }
                killer.setSourceBitmap(view.getPhoto());
                workerHandler.obtainMessage(3).sendToTarget();
                break;
            }

            case 3:
            {
                // The snapshot must be taken before eraseAt changes the mask. The compression is
                // queued after the erase, so maskBytes ends up holding the erased result.
                prepareMask();
                killer.setOutputBitmap(mask);
                killer.setTolerance(sample.color);
                killer.eraseAt(sample.x, sample.y);
                compressAsync();
                // This listener call happens on the worker thread, not the UI thread.
                if (listener != null) {
                    listener.onMaskPrepared();
                }
                uiHandler.obtainMessage(4).sendToTarget();
                break;
            }

            case 4:
            {
                notifyColorKillFinished();
            }

            default: break;
        }
        return true;
    }

    public Handler getWorkerHandler() {
        return workerHandler;
    }

    /**
     * Only the last recorded point is used. ACTION_DOWN records it, any other action re-records it
     * once 250 ms have passed since the last record, and ACTION_UP erases there if it lies within
     * bounds. Example: down at (10,20) at t=0; a move at t=100 is ignored; a move at t=300 to
     * (15,25) records it, so the up erases at (15,25). bounds is null until updateBounds runs.
     */
    public void onTouch(MotionEvent event, float x, float y) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
            recordTouch(System.currentTimeMillis(), x, y);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {

            float x2 = downX;
            float y2 = downY;
            if (touching && bounds.contains(x2, y2)) {
                startColorKill((int) x2, (int) y2);
            }
            touching = false;
        }
        else {
            long now = System.currentTimeMillis();
            long delta = now - downTime;
            if (delta >= 250) {
                recordTouch(System.currentTimeMillis(), x, y);
            }
        }
        view.invalidate();
    }

    public boolean hasMask() {
        return mask != null;
    }

    /**
     * Waits for any queued compression, then replaces the mask by decoding the latest PNG bytes.
     * With no bytes, the current mask is kept.
     */
    public void reloadMask() {
        byte[] data = awaitMaskBytes();
        boolean hasMask = data != null;
        AppLogger.logInfo("ColorKillController", "reloadMask: hasMask=%b", hasMask);
        if (!hasMask) {
            return;
        }
        BitmapCodec.recycle(mask);
        mask = BitmapCodec.decode(data);
    }

    /**
     * Waits for a queued compression to finish before recycling the mask it reads.
     */
    public void reset() {
        AppLogger.logInfo("ColorKillController", "reset");
        maskReady.block();
        BitmapCodec.recycle(mask);
        mask = null;
        maskBytes = null;
        undoStack.clear();
    }

    public void clearUndoStack() {
        undoStack.clear();
    }

    public void setListener(ColorKillListener listener) {
        this.listener = listener;
    }

    /**
     * Bounds are in photo pixels from (0,0), matching the int coordinates later passed to
     * getPixel.
     */
    public void updateBounds() {
        Bitmap photo = view.getPhoto();
        bounds = new RectF(0, 0, photo.getWidth(), photo.getHeight());
    }

    /**
     * With an empty stack the mask is dropped with no replacement, so the next tap creates a fresh
     * one.
     */
    public void undo() {
        AppLogger.logInfo("ColorKillController", "undo: stack size %d", undoStack.size());
        if (mask == null) {
            AppLogger.logInfo("ColorKillController", "undo: nothing to do");
            return;
        }
        BitmapCodec.recycle(mask);
        mask = null;
        if (undoStack.isEmpty()) {
            maskBytes = null;
            return;
        }
        // undo
        // Runs on the worker, after the erases queued before it. No wait on maskReady here: a
        // compression still pending is queued behind this call and then works on the restored mask.
        long ms = System.currentTimeMillis();
        maskBytes = undoStack.remove(undoStack.size() - 1);
        // decode
        mask = BitmapCodec.decode(maskBytes);
        long m = System.currentTimeMillis() - ms;
        AppLogger.logInfo("ColorKillController", "undo: restoring from stack time %d ms", m);
    }

    /**
     * The UI handler binds to the Looper of the constructing thread, so construction needs a
     * thread that has one.
     */
    public ColorKillController(DrawingView v) {

        view = v;

        killer = new ColorKiller(view.getMaskColor());

        HandlerThread workerThread = new HandlerThread("ColorKillController handler thread");
        workerThread.start();

        workerHandler = new Handler(workerThread.getLooper(), this);
        uiHandler = new Handler(this);

        maskReady = new ConditionVariable();
        maskReady.open();
    }
}
