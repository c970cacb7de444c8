/*
 * Shows a photo scaled and centred in the view and lets the user mark pixels in three layers. The
 * layers are a committed result mask, a colour-kill mask owned by maskManager and filled by the
 * yellow pen, and red or blue marker paths handled by PathController. Each touch first goes to
 * ScaleDragController for pan and zoom. It is then mapped through the inverted draw matrix into
 * photo space and routed by state and brush type. Rendering goes through caches: buildDrawCache
 * draws resultMask and the colour-kill mask into cacheBitmap, then draws photo plus cache into
 * drawCache, which onDraw paints through drawMatrix. Edits push UndoRecords; undo runs on the mask
 * controller's worker thread and finishes on the UI thread through post, with bitmapLock guarding
 * the bitmap swaps between threads.
 */
package yo.valdero.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;

import app.log2.AppLogger;
import yo.app.R;
import app.telemetry.CrashReporting;
import graphics.BitmapCodec;
import app.image.Checks;
import geometry.ViewGeometry;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class DrawingView extends View {

  private static final String TAG = "DrawingView";

  /**
   * Chosen once in the constructor from the dark-theme boolean resource, and painted under the
   * draw cache on every onDraw.
   */
  private final int backgroundColor;

  /**
   * Callback interface for color kill operations.
   * <p>
   * This interface is used to notify UI components about editing and undo events.
   */
  public interface ColorKillCallback {

    /**
     * Called when a color kill selection has finished and its undo record was pushed.
     */
    void onColorKillEnded();

    /**
     * Called when an undo operation starts, before it is run on the worker thread.
     */
    void onUndoStarted();

    /**
     * Called when an undo operation has finished and the draw cache was rebuilt.
     */
    void onUndoComplete();

    /**
     * Called when the undo stack is empty and undo was requested.
     */
    void onNothingToUndo();

    /**
     * Called when a color kill selection has changed the mask.
     */
    void onMaskEdited();

    /**
     * Forwarded from {@link ColorKillController.ColorKillListener#onColorKillStarted()}.
     */
    void onMaskRestored();

    /**
     * Called when a marker path has been applied to the color kill mask.
     */
    void onRedStrokeCommitted();

    /**
     * Called when a drawn path or touch is rejected.
     */
    void onPaintRejected();
  }
  /**
   * Only setContext assigns this; the constructor does not keep its own context argument.
   * setContext must run before getPenStrokeWidth, because toBrushSizePx reads the display density
   * through it.
   */
  private Context context;
  private Paint strokePaint;
  /**
   * Its alpha of 180 makes the mask overlay in cacheBitmap translucent when it is drawn over the
   * photo into drawCache.
   */
  private Paint cachePaint;

  private boolean gestureActive = false;

  /**
   * Dithered and not anti-aliased; buildDrawCache uses it to lay the photo into drawCache.
   */
  private Paint photoPaint;
  /**
   * Gates both touch handling and onDraw. It becomes true near the end of setPhoto, and false
   * again on recycle or setResultMask(null).
   */
  private boolean photoLoaded =false;

  /**
   * Rotation in degrees, with branches for 0, 90, 180 and 270. For any odd multiple of 90, width
   * and height are swapped when fitting and exporting.
   */
  private int rotation;
  /**
   * Maps photo space to view space. invertedDrawMatrix is recomputed after every change so that
   * touches can be mapped back into photo space.
   */
  private Matrix drawMatrix = new Matrix();
  private Matrix invertedDrawMatrix = new Matrix();
  /**
   * Photo size before rotation; resultMask and the colour-kill preview bitmap are created at this
   * size.
   */
  private int photoHeight;
  private int photoWidth;
  /**
   * Unrotated photo bounds; getPhotoScale maps them through drawMatrix to measure the on-screen
   * size.
   */
  private RectF photoRect;
  /**
   * Offset of the photo inside drawCache. setPhoto sets both to zero; touch coordinates and the
   * mask hit test subtract them.
   */
  private int paddingY;
  private int paddingX;

  /**
   * Consumes pinch and drag gestures. Its current scale also divides brush sizes, so strokes keep
   * a constant on-screen width.
   */
  private ScaleDragController touchHelper;
  /**
   * Receives every touch that the scale/drag stage does not consume, whatever the state.
   */
  private EraserTouchController eraserController;
  /**
   * The bitmap passed to setPhoto, kept as the base layer redrawn into drawCache on each rebuild.
   */
  private Bitmap photo;

  public void setOnEditEventListener(EditEventListener editEventListener) {
    this.editEventListener = editEventListener;
  }

  public interface EditEventListener {

    /**
     * Called for each touch that reaches the path drawing stage.
     */
    void onEditStarted();
  }

  /**
   * SELECT_SKY_PIXEL sends touches to maskManager. PAINT_OVER_AREA rejects red touches while no
   * mask exists. setBrushType leaves COLOR_ERASER for SIMPLE_EDIT when a red or blue pen is
   * chosen.
   */
  public static @Keep enum State {SIMPLE_EDIT, SELECT_SKY_PIXEL, PAINT_OVER_AREA, COLOR_ERASER}

  private State state = State.SIMPLE_EDIT;

  /**
   * Held only for callers through the getter and setter; nothing in this view reads it.
   */
  private int colorKillerMode = 2;

  /**
   * Owns the colour-kill mask bitmap and the worker handler that undo runs on. recycle sets it to
   * null.
   */
  private ColorKillController maskManager;
  /**
   * May be null; every call site checks it before notifying.
   */
  private ColorKillCallback colorKillUiCallback;

  /**
   * Defines the types of brushes available in the editor.
   */
  public static @Keep enum BrushType {
    /**
     * Yellow brush used for selecting sky pixels.
     */
    YELLOW_PEN,

    /**
     * Red marker pen.
     */
    RED_PEN,

    /**
     * Blue marker pen.
     */
    BLUE_PEN,

    /**
     * Not implemented; selecting it throws.
     */
    SMART_ERASER
  }

  /**
   * Never null after construction, because initPaints calls setBrushType(RED_PEN) from the
   * constructor.
   */
  private BrushType brushType;

  private boolean touchEnabled =true;

  /**
   * Raw list of UndoRecord with the top of the stack at the end. It is read and changed both on
   * the UI thread and, during undo, on the worker thread.
   */
  private List undoStack =new LinkedList();
  /**
   * Set in undo and cleared in finishUndo on the UI thread, so a second undo is refused until the
   * first one has rebuilt the cache.
   */
  private boolean undoInProgress;

  /**
   * The committed mask at photo size. Restore paths replace it wholesale with a decoded bitmap, so
   * resultCanvas has to be rebound after each replacement.
   */
  private Bitmap resultMask =null;
  private Canvas resultCanvas =null;
  private Paint redStrokePaint;

  /**
   * Overlay layer holding resultMask with the colour-kill mask beneath it. It is created lazily in
   * buildDrawCache as a copy of the photo so it has the photo's size.
   */
  private Canvas cacheCanvas;
  private Bitmap cacheBitmap;

  /**
   * Photo with the translucent overlay on top; the only bitmap onDraw paints.
   */
  private Canvas drawCacheCanvas;
  private Bitmap drawCache;

  /**
   * Encoded snapshot of resultMask that the undo paths restore. setPhoto (when a mask is given),
   * commitColorKill and saveCurrentRedBuffer refresh it.
   */
  private byte[] savedRedBuffer;

  private EditEventListener editEventListener;
  /**
   * DST_OVER puts the colour-kill mask underneath whatever is already in the target, so committed
   * pixels stay on top.
   */
  private Paint maskPaint;

  /**
   * Bound to maskManager's mask by bindMaskCanvas, so marker paths drawn through it edit the mask
   * itself.
   */
  private Canvas maskCanvas=new Canvas();

  private Paint compositePaint=new Paint();


  /**
   * True until a scale/drag gesture starts, so only the first consumed event of a gesture cancels
   * partial edits. It is re-armed by any event that touchHelper does not consume.
   */
  private boolean firstTouch =true;

  /**
   * setPhoto subtracts these from the view size when fitting the photo, so they must be set before
   * setPhoto to take effect.
   */
  private Insets2 photoInsets = new Insets2(0,0,0,0);
  /**
   * Preview of the current marker path against the mask, at photo size. It is erased on each
   * ACTION_DOWN, and commitColorKill also uses it as a blank scratch bitmap when there is no
   * snapshot.
   */
  private Bitmap colorKillBitmap;
  private Canvas colorKillCanvas;

  /**
   * Handles the red and blue marker paths.
   */
  private final PathController colorKill = new PathController(this);

  /**
   * Identifier of the current color kill session.
   * Undo records pushed during one session share this id, so that
   * {@link #commitColorKill()} can pop them together.
   */
  private int colorKillIdCounter = 0;

  /**
   * Starts open. acquireBitmapLock waits until it is open and then closes it; each holder reopens
   * it when done. This serialises bitmap swaps and cache builds between the worker and UI threads.
   */
  private ConditionVariable bitmapLock = new ConditionVariable(true);
  /**
   * Makes block and close one step among acquirers, so two threads cannot both pass block before
   * either of them closes the variable.
   */
  private final Object bitmapLockGate = new Object();

  /**
   * Plain holder for four pixel insets.
   */
  private class Insets2{
    int left, top, right, bottom;

    public Insets2(int l, int t, int r, int b) {
      left = l;
      top = t;
      right = r;
      bottom = b;
    }
  }

  public DrawingView(Context context, AttributeSet attrs) {
    // Delegates with a default style of zero.
    this(context, attrs, 0);
  }

  public DrawingView(Context context, AttributeSet attrs, int defStyle){
    super(context, attrs, defStyle);
    backgroundColor = context.getResources().getBoolean(R.bool.dark_theme_on) ? 0x202124 : 0xFFFFFF;
    // Besides the paints, this selects RED_PEN, which sets pen type 1 on colorKill; colorKill
    // already exists because it is a field initialiser.
    initPaints();

    // Rebinding on path start makes the new path draw into the mask bitmap that is current at that
    // moment; a commit goes through the brush-specific checks.
    colorKill.setListener(new PathController.PathListener() {
      @Override
      public void onPathStart() {
        syncResultCanvas();
      }

      @Override
      public void onPathCommit() {
        onPathDrawingFinished();
      }
    });

    maskManager = new ColorKillController(this);
    maskManager.setListener(new ColorKillController.ColorKillListener() {
      @Override
      public void onColorKillStarted() {
        if (colorKillUiCallback != null)
          colorKillUiCallback.onMaskRestored();
      }
      @Override
      public void onColorKillFinished() {
        // This record carries no savedMask. Undoing it calls maskManager.undo and then restores
        // the current snapshot in savedRedBuffer.
        UndoRecord record = new UndoRecord();
        record.type =  UndoRecordType.YELLOW_MASK;
        record.colorKillId = colorKillIdCounter;
        pushUndoRecord(record);
        buildDrawCache();
        invalidate();
        if (colorKillUiCallback != null)
          colorKillUiCallback.onMaskEdited();
        if (colorKillUiCallback != null)
          colorKillUiCallback.onColorKillEnded();
      }

      @Override
      public void onMaskPrepared() {
        // Called before the mask changes, so the snapshot of resultMask is stored in the top
        // record while it still reflects the old state.
        saveCurrentRedBuffer();
      }
    });

    eraserController = new EraserTouchController(this);
    touchHelper = new ScaleDragController(context);
    // Drag deltas and full transforms are both post-concatenated, so each one applies in view
    // space on top of the existing mapping.
    touchHelper.dragListener = new ScaleDragController.DragListener() {
      @Override
      public void onDrag(Matrix dx) {
        concatDrawMatrix(dx);
      }
    };
    touchHelper.transformListener = new ScaleDragController.TransformListener() {
      @Override
      public void onTransform(Matrix m) {
        applyDrawMatrix(m);
      }
    };
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Only logged: the photo is fitted to the view size at the moment setPhoto runs, and a later
    // size change does not refit it.
    super.onSizeChanged(w, h, oldw, oldh);
    AppLogger.logInfo(TAG, "onSizeChanged: w=%d, h=%d", w, h);
  }

  private void concatDrawMatrix(Matrix m) {
    // Post-concatenation applies the change after the current mapping. The inverse is recomputed
    // at once so the next touch maps correctly.
    drawMatrix.postConcat(m);
    drawMatrix.invert(invertedDrawMatrix);
    invalidate();
  }

  private void applyDrawMatrix(Matrix m) {
    drawMatrix.postConcat(m);
    drawMatrix.invert(invertedDrawMatrix);
    invalidate();
  }

  private void finishUndo() {
    // Runs on the UI thread through post. The cache is rebuilt before the flag clears, so a new
    // undo cannot start before the view reflects the last one.
    buildDrawCache();
    undoInProgress =false;

    if (colorKillUiCallback != null)
      colorKillUiCallback.onUndoComplete();

    invalidate();
  }


  /**
   * Runs the undo on the mask controller's worker thread.
   */
  private void runUndo(){
    undoLastRecord();
  }

  /**
   * Handles completion of a path drawing operation.
   * <ol>
   *   <li>Without a mask, red paths are discarded and blue paths are drawn
   *   directly on the {@code resultCanvas}.</li>
   *   <li>With a mask, blue paths and red paths that intersect the mask
   *   are drawn onto the mask.</li>
   *   <li>Red paths that miss the mask are rejected.</li>
   * </ol>
   */
  private void onPathDrawingFinished() {
    AppLogger.logInfo(TAG, "onPathDrawingFinished");
    // A red path needs a mask to cut into, so without one the path is dropped and nothing is
    // recorded.
    if (brushType == BrushType.RED_PEN && !maskManager.hasMask()){
      //red cannot be drawn if the mask does not exist
      colorKill.reset();
      if (colorKillUiCallback != null) {
        colorKillUiCallback.onPaintRejected();
      }
      return;
    } else if (brushType == BrushType.BLUE_PEN && !maskManager.hasMask()){
      //blue is drawn directly
      PathController.PathRecord record = colorKill.getLastPath();
      colorKill.reset();
      UndoRecord undoRecord = new UndoRecord();
      undoRecord.type = UndoRecordType.MARKER_PATH;
      undoRecord.path = record;
      undoRecord.tag = "blue";
      pushUndoRecord(undoRecord);
      resultCanvas.drawPath(record.path, record.paint);
      return;
    }

    // Guard: no mask available to perform intersection test
    if (!maskManager.hasMask()) {
      return;
    }

     // Reached only with a mask present; a blue path here edits the mask instead of resultMask.
     PathController.PathRecord record= colorKill.getLastPath();

     // Blue paths always pass; other paths must intersect the mask
     boolean draw = brushType == BrushType.BLUE_PEN ||
       pathHitsMask(record.path, record.paint, paddingX, paddingY);

     if (draw) {
       // The path field stays null, which sends undo down the branch that calls colorKill.undo and
       // rebuilds the mask. The tag only shows in toString.
       UndoRecord undoRecord = new UndoRecord();
       undoRecord.type = UndoRecordType.MARKER_PATH;
       undoRecord.colorKillId = colorKillIdCounter;
       undoRecord.tag = brushType != BrushType.BLUE_PEN ? "red":"blue";
       pushUndoRecord(undoRecord);

       // Compose mask into the cache
       colorKill.drawLastPath(maskCanvas);
       cacheCanvas.drawBitmap(maskManager.getMask(), 0, 0, maskPaint);
       if (colorKillUiCallback != null) {
         colorKillUiCallback.onRedStrokeCommitted();
       }
       return;
     }

     //red path that misses the mask
     if (brushType == BrushType.RED_PEN) {
        AppLogger.logInfo(TAG,"onPathDrawingFinished: skipping because path does NOT intersects with mask");
        // The path is kept in colorKill rather than reset, and no undo record is pushed.
        colorKill.savePath();
        if (colorKillUiCallback != null) {
          colorKillUiCallback.onPaintRejected();
        }
     }
  }

  /**
   * Rebinds the mask canvas to the current mask bitmap.
   */
  private void syncResultCanvas() {
    bindMaskCanvas();
  }

  public boolean isPenBrush() {
    // The yellow pen is excluded, so in handleTouch its colorKill events only invalidate.
    return brushType==BrushType.BLUE_PEN
        || brushType==BrushType.RED_PEN;
  }

  /**
   * Builds the export image. Its size is the rotated size: for rotation 90, a 400x300 source gives
   * a 300x400 result.
   */
  private Bitmap renderRotatedPhoto(Bitmap src){

    int width = src.getWidth();
    int height = src.getHeight();

    if (rotation/90 % 2 != 0){
      int temp = width;
      width = height;
      height = temp;
    }

    Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    result.eraseColor(Color.TRANSPARENT);
    //it is used to rotate
    Matrix matrix1 = new Matrix();
    // Rotation turns about the origin and the translate moves the image back into positive
    // coordinates. At 90 degrees, (x,y) becomes (-y,x), so x spans -300..0 for a 300-high source,
    // and adding the source height 300 shifts it to 0..300.
    matrix1.setRotate(rotation);
    if (rotation == 90){
      matrix1.postTranslate(src.getHeight(), 0);
    }else if (rotation == 270){
      matrix1.postTranslate(0, src.getWidth());
    }else if (rotation == 180){
      matrix1.postTranslate(src.getWidth(), src.getHeight());
    }


    Canvas canvas = new Canvas(result);
    canvas.concat(matrix1);

    Paint p = new Paint();
    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

    // Mask pixels are drawn first so that the photo drawn afterwards with SRC_OUT keeps only the
    // parts where the destination is transparent. Marked pixels therefore come out transparent.
    canvas.drawBitmap(resultMask, 0, 0, null);

    //draw any mask not applied yet
    if (maskManager.getMask()!=null) {
      // cacheBitmap is reused here as scratch space for the pending colour-kill result, so its
      // overlay contents are erased.
      cacheBitmap.eraseColor(Color.TRANSPARENT);
      colorKill.drawResult(canvas, cacheBitmap, maskManager.getMask());
    }

    canvas.drawBitmap(src, 0, 0, p);

    return result;
  }

  private float toBrushSizePx(float dp) {
    // Converts dp to photo-space pixels. For example, 50 dp at density 2 and view scale 4 gives 25
    // px; the result is at least 1.
    return Math.max(1f, dp * context.getResources().getDisplayMetrics().density / touchHelper.getScale());
  }

  private boolean handleTouch(MotionEvent event) {
    if (!photoLoaded){
      return false;
    }

    if (!touchEnabled) {
      return false;
    }

    // A consumed event is a pan or zoom. The first one in a gesture cancels any half-drawn path,
    // mask touch or eraser stroke.
    if (touchHelper.onTouchEvent(event)) {

      if (firstTouch){
        resetEditing();
        firstTouch =false;
      }
      invalidate();
      return true;
    }
    firstTouch =true;

    float[] tfCoords = new float[]{event.getX(), event.getY()};
    // View coordinates go back into photo space. If drawMatrix scales by 2 and translates by
    // (100,50), a touch at (300,250) becomes (100,100).
    invertedDrawMatrix.mapPoints(tfCoords);
    float x = tfCoords[0];
    float y = tfCoords[1];
    // Padding-relative coordinates match the mask bitmap's origin.
    float px = x - paddingX;
    float py = y - paddingY;

    // The eraser sees every event before state routing, with the zoom level so it can size its
    // work.
    eraserController.setPhotoScale(touchHelper.getScale());
    eraserController.onTouch(event, x, y);

    // Sky-pixel selection goes only to maskManager; marker paths and the edit listener are
    // skipped.
    if (state == State.SELECT_SKY_PIXEL) {
      maskManager.onTouch(event, px, py);
      return true;
    }

    //reject red touch while there is no mask
    if (state==State.PAINT_OVER_AREA && maskManager.getMask()==null && colorKill.getPenType()==1){
      if (colorKillUiCallback != null) {
        colorKillUiCallback.onPaintRejected();
      }
      return false;
    }


    if (editEventListener!=null) {
      editEventListener.onEditStarted();
    }

    if (colorKill.onTouch(event, x, y)){
      if (!isPenBrush()) {
        invalidate();
        return true;
      }
      int action = event.getAction();
      // While a pen path grows, only the preview caches are updated. Any other action, such as up
      // or cancel, does a full cache rebuild. ACTION_DOWN clears the previous preview first.
      if (colorKill.hasPath() && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
        if (action == MotionEvent.ACTION_DOWN) {
          colorKillBitmap.eraseColor(Color.TRANSPARENT);
        }
        rebuildMaskCaches();
      } else {
        buildDrawCache();
      }
      invalidate();
      return true;
    }
    return false;
  }


  /**
   * Draws the background color and the draw cache with the current
   * transformation, then the active overlay. If the photo is not loaded,
   * nothing is drawn.
   *
   * @param canvas the {@link Canvas} used for rendering
   */
  @Override
  protected void onDraw(Canvas canvas) {
    if (!photoLoaded) {
      return;
    }
    canvas.drawColor(backgroundColor);

    canvas.save();
    canvas.concat(drawMatrix);
    // Drawn inside the transformed canvas, so the photo offset and the eraser overlay are both in
    // photo space.
    canvas.drawBitmap(drawCache, paddingX, paddingY, overlayPaint);

    eraserController.drawActive(canvas);

    canvas.restore();
  }


  private void setState(State state){
    AppLogger.logInfo(TAG, "setState: state=%s, prev=%s", state, this.state);
    this.state = state;
  }

  private void initPaints() {

    maskPaint = new Paint();
    // The colour-kill mask goes beneath anything already in the target.
    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
    setBrushType(BrushType.RED_PEN);

    photoPaint = new Paint(Paint.DITHER_FLAG);
    photoPaint.setAntiAlias(false);

    strokePaint = new Paint();
    strokePaint.setAlpha(180);
    strokePaint.setAntiAlias(false);

    redStrokePaint = new Paint();
    redStrokePaint.setAlpha(180);
    redStrokePaint.setAntiAlias(false);
    redStrokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

    compositePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

    cachePaint = new Paint();
    cachePaint.setAlpha(180);
    cachePaint.setAntiAlias(false);

    overlayPaint = new Paint();
    overlayPaint.setAntiAlias(false);
  }

  /**
   * No alpha or transfer mode; onDraw paints drawCache with it as it is.
   */
  private Paint overlayPaint;

  public boolean hasMask() {
    return maskManager.getMask()!=null;
  }
  public void recycle() {
    AppLogger.logInfo(TAG, "recycle");
    // Touch is disabled first so that no event reaches the bitmaps freed below. Afterwards
    // maskManager and eraserController are null, and only the constructor sets them.
    touchEnabled = false;

    if (maskManager!=null) {
      maskManager.requestDispose();
      maskManager = null;
    }
    
    BitmapCodec.recycle(cacheBitmap);
    cacheBitmap = null;

    if (cacheCanvas != null) {
      cacheCanvas.setBitmap(null);
      cacheCanvas = null;
    }

    BitmapCodec.recycle(resultMask);
    resultMask = null;

    if (resultCanvas != null) {
      resultCanvas.setBitmap(null);
      resultCanvas = null;
    }

    if (eraserController !=null) {
      eraserController.finishStroke();
      eraserController = null;
    }

    if (drawCache != null) {
      drawCacheCanvas.setBitmap(null);
      BitmapCodec.recycle(drawCache);
      drawCache =null;
    }

    if (colorKillBitmap != null) {
      BitmapCodec.recycle(colorKillBitmap);
      colorKillCanvas.setBitmap(null);
      colorKillBitmap = null;
    }

    photoLoaded = false;
  }

  /**
   * Drops all undo history and restores resultMask from the mask given to setPhoto, or a blank
   * bitmap if none was given. No cache rebuild or invalidate happens here.
   */
  public void resetChanges() {
    AppLogger.logInfo(TAG, "resetChanges");
    maskManager.clearUndoStack();
    colorKill.clearPaths();
    undoStack.clear();
    if (originalMask != null){
      BitmapCodec.recycle(resultMask);
      resultMask = BitmapCodec.decode(originalMask);
      resultCanvas.setBitmap(resultMask);
    } else {
      BitmapCodec.recycle(resultMask);
      resultMask = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
      resultCanvas.setBitmap(resultMask);
    }
  }

  public void startBluePainting(){
    setState(State.PAINT_OVER_AREA);
    setBrushType(BrushType.BLUE_PEN);
    buildDrawCache();
  }

  public void startRedPainting() {
    // Leaves sky-pixel selection; any other state is kept.
    if (state==State.SELECT_SKY_PIXEL) {
      setState(State.PAINT_OVER_AREA);
    }
    setBrushType(BrushType.RED_PEN);
    buildDrawCache();
  }

  public void startColorKillPixel(){
    AppLogger.logInfo(TAG, "startColorKillPixel");
    // Starts a new colour-kill session. Records pushed from now on share this id until
    // commitColorKill pops them together. Choosing YELLOW_PEN switches state to SELECT_SKY_PIXEL.
    colorKillIdCounter++;
    setBrushType(BrushType.YELLOW_PEN);
    buildDrawCache();
  }

  public void setPhotoInsets(int l, int t, int r, int b){
    photoInsets = new Insets2(l,t,r,b);
  }

  @Keep
  public enum UndoRecordType{YELLOW_MASK, MARKER_PATH, RED_MASK}

  /**
   * One undo step; which fields matter depends on the type.
   */
  private static class UndoRecord{

    UndoRecordType type;
    public PathController.PathRecord path;
    public String tag="";

    @Override
    public String toString() {
      return super.toString() + String.format(Locale.US, ": type=%s, id=%d, tag=%s",
          type, colorKillId, tag);
    }

    //encoded result mask saved for this record
    byte[] savedMask;

    //color kill session the record belongs to
    int colorKillId;
  }

  /**
   * Loads the photo and an optional mask into the editor and sets up
   * the draw matrix and caches.
   *
   * @param photoBitmap the source photo bitmap
   * @param photoMask   the mask bitmap, may be {@code null}; it is recycled
   */
  public void setPhoto(Bitmap photoBitmap, Bitmap photoMask) {
    AppLogger.logInfo(TAG, "setPhoto: %s", photoBitmap);
    // Fresh matrices and a reset scale controller, so a new photo does not inherit the previous
    // zoom.
    drawMatrix = new Matrix();
    invertedDrawMatrix = new Matrix();
    touchHelper.reset2();

    photoHeight = photoBitmap.getHeight();
    photoWidth = photoBitmap.getWidth();

    resultMask = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
    resultCanvas = new Canvas(resultMask);
    if (photoMask != null) {
      Matrix maskMatrix = new Matrix();

       // scale the mask to the photo width
       if (photoWidth != photoMask.getWidth()){
         // The mask is scaled uniformly by the width ratio. A 1000-wide photo with a 500-wide mask
         // uses a scale of 2 on both axes.
         maskMatrix.setScale((float)photoWidth/photoMask.getWidth(), (float)photoWidth/photoMask.getWidth());
         AppLogger.logInfo(TAG, "setPhoto: scaling mask by %f", (float)photoWidth/photoMask.getWidth());
       }

      resultCanvas.drawBitmap(photoMask, maskMatrix, null);
      photoMask.recycle();
      // This snapshot is both the first undo restore point and the baseline that resetChanges
      // returns to.
      savedRedBuffer = BitmapCodec.encode(resultMask);
      originalMask = savedRedBuffer;
    }

    drawCache = BitmapCodec.copy(photoBitmap);
    drawCacheCanvas = new Canvas(drawCache);

    //setup the matrix
    ViewGeometry.setupMatrix(drawMatrix, rotation, photoWidth, photoHeight);

    int height = getHeight();
    int width = getWidth();

    int w = photoBitmap.getWidth();
    int h = photoBitmap.getHeight();

    photoRect = new RectF(0,0,w, h);
    // Fitting uses the rotated size, while the bitmaps stay in unrotated photo space.
    if (rotation/90 % 2 != 0){
      int t = w;
      w = h;
      h = t;
    }

    final float availW = width - (photoInsets.left + photoInsets.right);
    final float availH = height - (photoInsets.top + photoInsets.bottom);
    final float scale = ViewGeometry.computeScale(availW, availH, w, h);
    touchHelper.setScale(scale);

    drawMatrix.postScale(scale,scale);
    //center the scaled photo in the view
    final int transX = (width - (int) (w * scale))/2;
    final int transY = (height - (int) (h * scale))/2;

    drawMatrix.postTranslate(transX, transY);
    drawMatrix.invert(invertedDrawMatrix);

    photo = photoBitmap;
    paddingY = 0;
    paddingX = 0;

    //the min scale fits the photo into half of the view
    touchHelper.setMinScale(ViewGeometry.computeScale(width/2, height/2, w, h));

    maskManager.updateBounds();
    eraserController.startStroke();

    AppLogger.logInfo(TAG, "setPhoto: w=%d, h=%d, rot=%d",w, h, rotation);
    // Must be set before buildDrawCache below, which returns early while no photo is loaded.
    photoLoaded = true;

    // The preview bitmap uses the photo-space size, like the mask and the caches.
    colorKillBitmap = BitmapCodec.createBitmap(photoWidth, photoHeight);
    colorKillCanvas = new Canvas(colorKillBitmap);

    buildDrawCache();

    requestLayout();
    invalidate();
  }


  /**
   * Tests the stroke's bounding box, grown by half the stroke width, against the mask. Any
   * non-transparent pixel inside counts as a hit, so a stroke that only passes near marked pixels
   * can still pass.
   */
  private boolean pathHitsMask(Path path, Paint paint, int paddingX, int paddingY) {

    Bitmap bitmap = maskManager.getMask();
    RectF pathRect = new RectF();
    float strokeWidth = paint.getStrokeWidth();
    float halfStroke = strokeWidth / 2;
    path.computeBounds(pathRect, true);
    // For a 20 px stroke with bounds (100,100)-(150,120), the tested area becomes
    // (90,90)-(160,130).
    pathRect.union(pathRect.left - halfStroke, pathRect.top  - halfStroke,
      pathRect.right + halfStroke, pathRect.bottom + halfStroke);

    // The whole mask is copied, but only pixels inside the box are read; coordinates outside the
    // bitmap are skipped.
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    // Define bounds of intersection area
    int startX = (int) pathRect.left - paddingX;
    int endX = (int) pathRect.right - paddingX;
    int startY = (int) pathRect.top - paddingY;
    int endY = (int) pathRect.bottom - paddingY;

    for (int cx = startX; cx<=endX; cx++) {
      if (cx<0 || cx>=bitmap.getWidth()){
        continue;
      }
      for (int cy = startY; cy<=endY; cy++) {
        if (cy<0 || cy>=bitmap.getHeight()){
          continue;
        }
        int idx = cy * bitmap.getWidth() + cx;
        if (pixels[idx] != Color.TRANSPARENT) {
          return true;
        }
      }
    }

    return false;
  }



  /**
   * Rebuilds the cached bitmaps while a marker path is being drawn.
   */
  private void rebuildMaskCaches() {
    // A recycled photo cannot be composed, so state is reported and the cache is left as it is.
    if (photo.isRecycled()) {
      Bitmap mask = maskManager.getMask();

      CrashReporting.setBoolKey("photoLoaded",photoLoaded);
      CrashReporting.setStringKey("brushType", brushType.name());
      CrashReporting.setIntKey("penType", colorKill.getPenType());
      CrashReporting.setStringKey("state", state.name());
      CrashReporting.setStringKey("mask", mask == null ? "null" :
          mask.isRecycled() ? "recycled" : mask.toString());
      CrashReporting.setStringKey("photo", photo == null ? "null" :
          photo.isRecycled() ? "recycled" : photo.toString());
      CrashReporting.setIntKey("undoStackSize", undoStack.size());
      CrashReporting.recordException(new IllegalStateException("Photo is NOT available"));
      return;
    }

    // For the blue pen (type 2), the growing path goes straight into both the overlay and
    // resultMask, then the draw cache is recomposed.
    if (colorKill.getPenType() == 2) {
      colorKill.drawCurrentPath(cacheCanvas);
      colorKill.drawCurrentPath(resultCanvas);
      drawCacheCanvas.drawBitmap(photo, 0, 0, null);
      drawCacheCanvas.drawBitmap(cacheBitmap, 0, 0, cachePaint);
    }

    Checks.checkCondition(colorKill.getPenType() == 2 || maskManager.hasMask(), "Mask null");
    if (!maskManager.hasMask()){
      return;
    }

    Checks.checkCondition(!maskManager.getMask().isRecycled(), "Mask recycled");
    if (maskManager.getMask().isRecycled()) {
      Bitmap mask = maskManager.getMask();
      CrashReporting.setBoolKey("photoLoaded",photoLoaded);
      CrashReporting.setStringKey("brushType", brushType.name());
      CrashReporting.setIntKey("penType", colorKill.getPenType());
      CrashReporting.setStringKey("state", state.name());
      CrashReporting.setStringKey("mask", mask == null ? "null" :
          mask.isRecycled() ? "recycled" : mask.toString());
      CrashReporting.setIntKey("undoStackSize", undoStack.size());
      CrashReporting.recordException(new IllegalStateException("Color kill Mask is NOT available"));
      return;
    }

    // The current path is previewed against the mask, laid over the overlay, and the draw cache is
    // rebuilt from the photo.
    colorKill.drawPreview(colorKillCanvas, maskManager.getMask());

    cacheCanvas.drawBitmap(colorKillBitmap, 0, 0, null);
    drawCache.eraseColor(Color.TRANSPARENT);
    drawCacheCanvas.drawBitmap(photo, 0, 0, null);
    drawCacheCanvas.drawBitmap(cacheBitmap, 0, 0, cachePaint);
  }

  /**
   * Prepares cached bitmaps for rendering.
   * Draws the result mask and the current color kill mask into the cache,
   * then composes the photo and the cache into the draw cache.
   */
  private void buildDrawCache() {
    AppLogger.logInfo(TAG, "buildDrawCache");
    // Lazily create the cache bitmap
    if (cacheBitmap == null) {
      cacheBitmap = BitmapCodec.copy(photo);
      cacheCanvas = new Canvas(cacheBitmap);
    }

    if (!photoLoaded) {
      AppLogger.logInfo(TAG, "buildEditorCache: photo recycled or null!!!");
      return;
    }
    cacheBitmap.eraseColor(Color.TRANSPARENT);

    // Held while resultMask and the mask are read, so a worker-thread restore cannot recycle them
    // mid-draw.
    acquireBitmapLock();

    cacheCanvas.drawBitmap(resultMask, 0, 0, null);
    Bitmap redBitmap = maskManager.getMask();
    if (redBitmap != null) {
      cacheCanvas.drawBitmap(redBitmap, 0, 0, maskPaint);
    }
    drawCache.eraseColor(Color.TRANSPARENT);
    drawCacheCanvas.drawBitmap(photo, 0, 0, photoPaint);
    drawCacheCanvas.drawBitmap(cacheBitmap, 0, 0, cachePaint);
    bitmapLock.open();
  }


  private void resetEditing() {
    // Cancels every partial edit and recomposes the caches, so a pan or zoom starts from committed
    // state.
    colorKill.cancel();
    maskManager.cancelTouch();
    eraserController.clearActive();
    buildDrawCache();
    gestureActive =false;
  }

  private void undoLastRecord() {
    // Runs on the worker thread. It pops the top record and restores resultMask or the mask
    // according to the record's type.
    UndoRecord record = (UndoRecord) undoStack.remove(undoStack.size()-1);
    AppLogger.logInfo(TAG, "undo: last record %s", record);
    switch (record.type){
      case YELLOW_MASK:
        // The selection is undone in the mask controller. resultMask is restored from the
        // snapshot, and the trailing direct blue paths are redrawn on top.
        maskManager.undo();
        restoreRedBuffer();
        replayMarkerPaths(resultCanvas);

        break;
      case RED_MASK:

        // Restores resultMask from the state before the commit. Direct blue paths pushed after it
        // are redrawn only when the new top has a path.
        undoColorKillRecord(record);

        //restore markers drawn on the result mask after the last mask record
        if (!undoStack.isEmpty() && ((UndoRecord)undoStack.get(undoStack.size()-1)).path!=null) {
          replayMarkerPaths(resultCanvas);
        }

        break;
      case MARKER_PATH:

        if (record.path==null){
          // A mask path: remove it from colorKill, rebuild the mask with the remaining paths,
          // restore the snapshot, and redraw colorKill's paths into resultMask.
          colorKill.undo();

          applyMaskChange();

          restoreRedBuffer();

          colorKill.drawAll(resultCanvas);


        } else {
          // A direct blue path: its own saved snapshot, if any, becomes the restore point, and the
          // paths still on the stack are redrawn.
          if (record.savedMask != null) {
            savedRedBuffer = record.savedMask;
          }

          restoreRedBuffer();

          replayMarkerPaths(resultCanvas);
        }
        break;
    }
    // Cache rebuild and callbacks need the UI thread.
    post(DrawingView.this::finishUndo);
  }

  /**
   * Redraws the run of path-bearing records at the top of the stack, oldest first. For [RED_MASK,
   * blueA, blueB], the run starts at index 1, so A and then B are drawn; a top record without a
   * path means nothing is drawn.
   */
  private void replayMarkerPaths(Canvas canvas) {
    int tailStart = -1;

    if (!undoStack.isEmpty()) {
      for (int i = undoStack.size() -1 ; i >=0; i--) {
        UndoRecord rec = (UndoRecord) undoStack.get(i);
        if (rec.path==null) {
          break;
        }
        tailStart = i;
      }
    }

    if (tailStart>=0) {
      for (int i = tailStart; i < undoStack.size(); i++) {
        PathController.PathRecord path = ((UndoRecord) undoStack.get(i)).path;
        canvas.drawPath(path.path, path.paint);
      }
    }

  }

  public void undoColorKillRecord(UndoRecord record) {
    AppLogger.logInfo(TAG, "undoColorKillRecord");
    long t0 = System.currentTimeMillis();
    // Erased first, so a record without a snapshot leaves an empty mask.
    resultMask.eraseColor(Color.TRANSPARENT);
    if (record.savedMask != null) {
      // Recycle and rebind happen under the lock, so buildDrawCache, which takes the same lock,
      // never draws between the two.
      acquireBitmapLock();
      BitmapCodec.recycle(resultMask);
      resultMask = BitmapCodec.decode(record.savedMask);
      resultCanvas.setBitmap(resultMask);
      bitmapLock.open();
    }
    // The restored state becomes the current snapshot, including null when the record had none.
    savedRedBuffer = record.savedMask;
    AppLogger.logInfo(TAG, "undoRecord: finished in %d ms", System.currentTimeMillis()-t0);
  }

  private void restoreRedBuffer() {
    AppLogger.logInfo(TAG, "restoreRedBuffer");
    long t0 = System.currentTimeMillis();
    // Erased first, so a missing snapshot leaves resultMask empty.
    resultMask.eraseColor(Color.TRANSPARENT);
    if (savedRedBuffer ==null){
      return;
    }
    acquireBitmapLock();
    BitmapCodec.recycle(resultMask);
    resultMask = BitmapCodec.decode(savedRedBuffer);
    resultCanvas.setBitmap(resultMask);
    bitmapLock.open();
    AppLogger.logInfo(TAG, "restoreRedBuffer: finished in %d ms", System.currentTimeMillis()-t0);
  }

  private void saveCurrentRedBuffer() {
    AppLogger.logInfo(TAG, "saveCurrentRedBuffer");
    // Moves the current snapshot into the top marker record, then snapshots resultMask as it is
    // now. Mask records and records that already hold a snapshot are left alone. For a top blue
    // record with no snapshot, it receives the older buffer and savedRedBuffer becomes the new
    // one.
    if (undoStack.isEmpty()) {
      return;
    }
    UndoRecord record = (UndoRecord) undoStack.get(undoStack.size()-1);
    if (record.savedMask!=null){
      return;
    }
    if (record.type == UndoRecordType.YELLOW_MASK || record.type == UndoRecordType.RED_MASK) {
      return;
    }
    record.savedMask = savedRedBuffer;
    savedRedBuffer = BitmapCodec.encode(resultMask);
    AppLogger.logInfo(TAG, "saveCurrentRedBuffer: finished");
  }

  private void applyMaskChange() {
    if (!maskManager.hasMask()){
      return;
    }

    // The mask is reloaded, the canvas rebound to it, and every remaining colorKill path redrawn
    // onto it.
    maskManager.reloadMask();
    bindMaskCanvas();
    colorKill.drawAll(maskCanvas);
  }

  private void acquireBitmapLock() {
    // Waits until no other holder has the variable closed, then closes it; every caller must call
    // open afterwards.
    synchronized (bitmapLockGate) {
      bitmapLock.block();
      bitmapLock.close();
    }
  }

  private void bindMaskCanvas() {
    // Left on its previous bitmap when no mask exists.
    if (maskManager.getMask() !=null) {
      maskCanvas.setBitmap(maskManager.getMask());
    }
  }

  private void pushUndoRecord(UndoRecord record) {
    AppLogger.logInfo(TAG, "pushUndoRecord: %s", record);
    undoStack.add(record);
  }

  private void popColorKillUndoRecords() {
    // Pops records from the top while their id equals the current session; it stops at the first
    // mismatch or an empty stack. With ids [1,2,2,2] and counter 2, three records are popped and
    // [1] remains.
    AppLogger.logInfo(TAG, "popColorKillUndoRecords: stack size %d", undoStack.size());
    if (undoStack.isEmpty()) {
      return;
    }
    UndoRecord record=null;
    int count=0;
    record = (UndoRecord) undoStack.get(undoStack.size()-1);
    while (record!=null && record.colorKillId == colorKillIdCounter) {
      count++;
      undoStack.remove(undoStack.size() - 1);
      if (undoStack.isEmpty()) {
        record = null;
      }else {
        record = (UndoRecord) undoStack.get(undoStack.size()-1);
      }
    }
    AppLogger.logInfo(TAG, "popColorKillUndoRecords: popped %d records", count);
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    return handleTouch(e);
  }

  private byte[] originalMask = null;

  public int getMaskColor() {
    return -1258291456;
  }


  /**
   * Resets the editor to SIMPLE_EDIT mode and sets the brush type to RED_PEN.
   */
  public void resetToSimpleEdit() {
    setState(State.SIMPLE_EDIT);
    setBrushType(BrushType.RED_PEN);
  }

  /**
   * Flattens the current colour-kill session into resultMask and replaces that session's records
   * with one RED_MASK record.
   */
  public void commitColorKill() {
    AppLogger.logInfo(TAG, "commitColorKill");
    long t0 = System.currentTimeMillis();
    Bitmap resultBuffer;
    resultMask.eraseColor(Color.TRANSPARENT);

    maskManager.reloadMask();

    // Starts from the last snapshot when there is one. Otherwise the preview bitmap is cleared and
    // used as a blank base.
    if (savedRedBuffer!=null) {
      resultBuffer = BitmapCodec.decode(savedRedBuffer);
      resultCanvas.drawBitmap(resultBuffer, 0,0, null);
    } else {
      resultBuffer = colorKillBitmap;
      resultBuffer.eraseColor(Color.TRANSPARENT);
    }

    // Session records are removed before replaying, so the replay sees the direct blue paths that
    // came before the session.
    popColorKillUndoRecords();
    replayMarkerPaths(resultCanvas);

    colorKill.drawResult(resultCanvas, resultBuffer, maskManager.getMask());

    // Only the decoded temporary is recycled; colorKillBitmap is still owned by the view.
    if (savedRedBuffer!=null) {
      BitmapCodec.recycle(resultBuffer);
    }

    maskManager.reset();
    colorKill.reset();
    // The state before the commit goes into the new record for undo, and the committed state
    // becomes the current snapshot.
    byte[] oldBuffer = savedRedBuffer;

    savedRedBuffer = BitmapCodec.encode(resultMask);
    UndoRecord record = new UndoRecord();
    record.type = UndoRecordType.RED_MASK;
    record.savedMask = oldBuffer;
    record.colorKillId = colorKillIdCounter;
    pushUndoRecord(record);
    AppLogger.logInfo(TAG, "commitColorKill: pushed to stack. Stack size %d", undoStack.size());
    resetToSimpleEdit();
    AppLogger.logInfo(TAG, "commitColorKill: finished in %d ms", System.currentTimeMillis()-t0);
  }

  public Bitmap getResultMask() {
    // Returns the live bitmap. Undo paths and resetChanges recycle and replace it, so a reference
    // held across them can go stale.
    return resultMask;
  }

  public Bitmap getPhoto() {
    return photo;
  }

  /**
   * Returns a new bitmap with the photo rotated and the color‑kill mask
   * applied. Used for exporting images with transparency.
   */
  public Bitmap getRotatedPhoto() {
    return renderRotatedPhoto(photo);
  }

  public Matrix getInvertedDrawMatrix(){
    return invertedDrawMatrix;
  }

  public Bitmap getDrawCache() {
    return drawCache;
  }

  public int getColorKillerMode() {
    return colorKillerMode;
  }

  public void setColorKillerMode(int colorKillerMode) {
    this.colorKillerMode = colorKillerMode;
  }

  public void setPhotoRotation(int rotation) {
    // Must be set before setPhoto, which reads rotation to build the matrix and to fit the photo.
    this.rotation = rotation;
    eraserController.setStrokeSize(rotation);
  }

  /**
   * Returns the pen stroke width: 50 dp scaled by density and divided
   * by the current view scale, at least 1.
   *
   * @return the stroke width to be applied to {@link Path}
   */
  public float getPenStrokeWidth() {
    int dp = 50;
    return toBrushSizePx(dp);
  }
  /**
   * Returns photo pixels per on-screen pixel along the photo's width. A 4000-wide photo shown 1000
   * wide gives 4. Without a quarter turn the result is never below 1: a 500-wide photo shown 1000
   * wide gives 2.
   */
  public float getPhotoScale() {
    RectF dst = new RectF(photoRect);
    drawMatrix.mapRect(dst);
    float scale = 1.0f;
    if (rotation/90 % 2 != 0){
      // After a quarter turn, the photo's width runs along the mapped rectangle's height.
      scale = (float)photoWidth/dst.height();
    } else {
      scale = Math.max((float)photoWidth/dst.width(), (float)dst.width()/photoWidth);
    }

    return scale;
  }

  public State getState() {
    return state;
  }

  public int getPaddingX() {
    return paddingX;
  }

  public int getPaddingY() {
    return paddingY;
  }

  public void setResultMask(Bitmap bitmap) {
    // resultCanvas is not rebound here, and passing null marks the photo as unloaded.
    this.resultMask = bitmap;
    if (resultMask == null) {
      photoLoaded = false;
    }
  }

  public void setContext(Context context) {
    this.context = context;
  }

  /**
   * Enables or disables touch handling.
   *
   * @param enabled {@code true} to allow drawing, {@code false} to block
   */
  public void setTouchEnabled(boolean enabled) {
    AppLogger.logInfo(TAG, "setTouchEnabled: %b", enabled);
    this.touchEnabled = enabled;
  }

  /** Sets the active brush type and applies the corresponding pen type or state. */
  public void setBrushType(BrushType type) {
    AppLogger.logInfo(TAG, "setBrushType: type=%s",type);
    invalidate();
    // Leaving the eraser for a pen goes back to simple edit before the pen type is set.
    if (state == State.COLOR_ERASER) {
      switch (type) {
        case RED_PEN:
        case BLUE_PEN:
          setState(State.SIMPLE_EDIT);
          break;
      }
    }
    switch (type) {
      // Pen types are read back by handleTouch and rebuildMaskCaches: 1 for red, 2 for blue. The
      // yellow pen changes the state and keeps the previous pen type.
      case RED_PEN:
        colorKill.setPenType(1);
        break;
      case BLUE_PEN:
        colorKill.setPenType(2);
        break;
      case YELLOW_PEN:
        setState(State.SELECT_SKY_PIXEL);
        break;
      case SMART_ERASER:
        throw new Error("NOT implemented");
    }
    this.brushType = type;
    invalidate();
  }

  public void undo() {
    AppLogger.logInfo(TAG, "undo: stack %d", undoStack.size());
    // With an empty stack, the UI is told there is nothing to undo and no work is posted.
    if (undoStack.isEmpty()) {
      if (colorKillUiCallback != null) {
        colorKillUiCallback.onNothingToUndo();
      }
      return;
    }
    Checks.checkState(undoInProgress, "Undo is already in progress");
    if (undoInProgress) {
      CrashReporting.recordException(new IllegalStateException("Undo is already in progress"));
      AppLogger.logInfo(TAG,"Undo is already in progress. Skipping ...");
      return;
    }
    // Set before posting, so a second call cannot queue another undo until finishUndo clears it.
    undoInProgress = true;

    if (colorKillUiCallback != null) {
      colorKillUiCallback.onUndoStarted();
    }

    // The undo itself runs on the mask controller's worker thread; finishUndo is posted back to
    // the UI thread when it is done.
    maskManager.getWorkerHandler().post(this::runUndo);
  }

  public int getColorKillRedPathLength() {
    // Reports zero while no mask exists, whatever colorKill holds.
    return maskManager.hasMask() ? colorKill.getRedPathLength() : 0;
  }

  public void setColorKillerUiCallback(ColorKillCallback colorKillUiCallback) {
    this.colorKillUiCallback = colorKillUiCallback;
  }

  /**
   * Returns true if there is anything to undo.
   */
  public boolean hasUndoRecords() {
    return !undoStack.isEmpty();
  }

  /**
   * Returns true if the photo is loaded.
   */
  public boolean isPhotoLoaded() {
    return photoLoaded;
  }

  /**
   * Returns true while a marker path is being drawn.
   */
  public boolean isColorKillActive() {
    return colorKill.isDrawing();
  }
}
