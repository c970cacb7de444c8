/*
 * Records freehand pen paths drawn by touch and renders them either as a red marking layer or as
 * transparent erasing strokes, clipped to a background bitmap. onTouch builds the in-progress
 * path. On ACTION_UP, a path that overlaps the photo is copied, with a copy of the pen paint, into
 * the record list; otherwise it is discarded. setPenType picks the paint for later strokes. The
 * draw methods combine the current path and the records, masking with DST_IN so only pixels where
 * the background has alpha survive.
 */
package yo.valdero.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import app.log2.AppLogger;

public class PathController {

    public interface PathListener {
        void onPathStart();
        void onPathCommit();
    }

    /**
     * Snapshot of one finished stroke. penType 1 is the red pen and 2 the transparent erasing pen
     * configured by setPenType.
     */
    public static class PathRecord {
        Path path;

        public Paint paint;
        public int penType;
    }

    private final DrawingView view;

    private final Paint strokePaint;
    private final Paint penPaint;
    private final Paint maskPaint;

    private final Paint highlightPaint;

    private final PorterDuffXfermode srcXfermode;

    /**
     * Path of the stroke in progress, reused and reset after every commit or discard.
     */
    private final Path path;

    private int penType;

    private boolean drawing;

    private List<PathRecord> paths = new ArrayList<>();

    private final Canvas scratchCanvas;

    private PathListener listener;

    /**
     * Copies both path and paint, so resetting the path or changing the pen later leaves the
     * record unchanged.
     */
    void savePath() {

        AppLogger.logDebug("PathController", "onSavePath");
        PathRecord pathRecord = new PathRecord();
        pathRecord.path = new Path(path);
        pathRecord.paint = new Paint(penPaint);
        pathRecord.penType = penType;
        paths.add(pathRecord);
        path.reset();
    }

    /**
     * Compares the path bounds with the photo rectangle offset by the view padding. Any overlap
     * counts, so a stroke only partly on the photo is kept.
     */
    private boolean isWithinPhoto() {
        RectF pathRect = new RectF();
        path.computeBounds(pathRect, false);

        float x = view.getPaddingX();
        float y = view.getPaddingY();

        RectF photoRect = new RectF(x, y, x + view.getPhoto().getWidth(), y + view.getPhoto().getHeight());
        return photoRect.intersect(pathRect);
    }

    public void cancel() {
        AppLogger.logInfo("PathController", "cancel");
        path.reset();
        drawing = false;
    }

    //region draw

    public void drawAll(Canvas canvas) {

        // The current path is drawn first, so committed records paint over it.
        canvas.drawPath(path, penPaint);
        for (PathRecord p : paths) {
            canvas.drawPath(p.path, p.paint);
        }
    }

    /**
     * Requires at least one record; an empty list throws.
     */
    public void drawLastPath(Canvas canvas) {
        PathRecord pr = paths.get(paths.size() - 1);
        canvas.drawPath(pr.path, pr.paint);
    }

    public void drawCurrentPath(Canvas canvas) {
        canvas.drawPath(path, penPaint);
    }

    /**
     * The current path is drawn with SRC so it replaces pixels instead of blending. For the red
     * pen, the background is then drawn with DST_IN, keeping the stroke only where the background
     * is not transparent.
     */
    public void drawPreview(Canvas canvas, Bitmap bg) {

        highlightPaint.set(penPaint);
        highlightPaint.setXfermode(srcXfermode);

        canvas.drawPath(path, highlightPaint);

        if (penType == 1) {
            canvas.drawBitmap(bg, 0, 0, maskPaint);
        }
    }

    /**
     * result is cleared and used as an offscreen layer, and every record is drawn into it with
     * SRC. Pen type 2 records are also drawn straight onto canvas with their own paint. The layer
     * is then masked by background through DST_IN and drawn onto canvas.
     */
    public void drawResult(Canvas canvas, Bitmap result, Bitmap background) {

        AppLogger.logInfo("PathController", "drawResult");

        result.eraseColor(Color.TRANSPARENT);

        Canvas c = new Canvas(result);

        Paint p = new Paint();

        PorterDuffXfermode porterDuffXfermodeSrc = new PorterDuffXfermode(PorterDuff.Mode.SRC);

        for (PathRecord pr : paths) {
            p.set(pr.paint);
            p.setXfermode(porterDuffXfermodeSrc);
            c.drawPath(pr.path, p);
            if (pr.penType == 2) {
                canvas.drawPath(pr.path, pr.paint);
            }
        }

        c.drawBitmap(background, 0, 0, maskPaint);

        canvas.drawBitmap(result, 0, 0, null);
    }

    //endregion

    public PathRecord getLastPath() {
        return paths.get(paths.size() - 1);
    }

    public int getPenType() {
        return penType;
    }

    /**
     * Sums the stroke width plus the measured path length over red-pen records only, and the
     * compound += truncates to int at each step. Example: width 10 and length 50.7 give 10, then
     * (int) 60.7 = 60.
     */
    public int getRedPathLength() {
        AppLogger.logDebug("PathController", "getRedPathLength: stack size=%d", paths.size());

        if (paths.isEmpty()) {
            return 0;
        }

        int result = 0;

        for (int i = 0; i < paths.size(); i++) {
            PathRecord pr = paths.get(i);
            if (pr.penType == 1) {
                Path p = pr.path;
                Paint pp = pr.paint;
                PathMeasure path0 = new PathMeasure(p, false);
                float l = path0.getLength();
                result += pp.getStrokeWidth();
                if (l > 0) {
                    result += l;
                }
            }
        }
        AppLogger.logDebug("PathController", "getRedPathLength: result=%d", result);

        return result;
    }

    /**
     * Returns false only for actions other than down, move and up, leaving those to the caller.
     */
    public boolean onTouch(MotionEvent event, float x, float y) {

        float penWidth = view.getPenStrokeWidth();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
            {
                if (listener != null) {
                    listener.onPathStart();
                }
                path.moveTo(x, y);
                path.rLineTo(0.1F, 0.1F); // tiny segment so a single tap still draws
                // Width is read at each down. savePath later copies the paint, so each record
                // keeps the width it was drawn with.
                penPaint.setStrokeWidth(penWidth);
                drawing = true;
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                path.lineTo(x, y);
                break;
            }

            case MotionEvent.ACTION_UP:
            {
                drawing = false;
                if (path.isEmpty()) {
                    break;
                }
                boolean within = isWithinPhoto();
                if (!within) {
                    AppLogger.logInfo("PathController", "onTouchEvent: skipping path cause out of rect.");
                    // A path outside the photo is discarded by clearing the stroke in progress;
                    // saved records are kept.
                    path.reset();
                    break;
                }
                savePath();
                if (listener != null && within) {
                    listener.onPathCommit();
                }
                path.reset();
                break;
            }

            default:
                return false;
        }
        return true;
    }

    public boolean isDrawing() {
        return drawing;
    }

    public boolean hasPath() {
        return !path.isEmpty();
    }

    public void popPath() {
        AppLogger.logInfo("PathController", "popPathRecord");
        if (!paths.isEmpty()) {
            paths.remove(paths.size() - 1);
        }
    }

    public void reset() {
        AppLogger.logInfo("PathController", "reset");
        paths.clear();
        path.reset();
    }

    public void clearPaths() {
        paths.clear();
    }

    public void setListener(PathListener listener) {
        this.listener = listener;
    }

    /**
     * Only types 1 and 2 change the paint. Any other value updates penType but keeps the previous
     * color and mode.
     */
    public void setPenType(int type) {
        AppLogger.logInfo("PathController", "setPenType: type=%d", type);
        penType = type;
        switch (type) {

            case 1:
            {
                penPaint.setColor(0xffdc0000);
                penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                break;
            }

            case 2:
            {
                penPaint.setColor(Color.TRANSPARENT);
                penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                break;
            }

            default: {
                break;
            }
        }
    }

    public void undo() {

        AppLogger.logInfo("PathController", "undo: stack size %d", paths.size());
        if (paths.isEmpty()) {
            AppLogger.logInfo("PathController", "undo: nothing to do");
            return;
        }
        paths.remove(paths.size() - 1);
    }

    public PathController(DrawingView view) {

        this.view = view;

        path = new Path();

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        strokePaint.setAntiAlias(false);

        penPaint = new Paint();
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        penPaint.setAntiAlias(false);

        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        highlightPaint = new Paint();

        srcXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        scratchCanvas = new Canvas();
    }
}
