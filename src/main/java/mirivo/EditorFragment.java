/*
 * Runs a two-step sky-erasing screen. The user first selects a region with the yellow marker, then
 * paints over it with the red marker, and can recover areas with the blue one. onCreateView wires
 * up the DrawingView and attaches a shared color-kill callback whose events drive the bottom bar.
 * onPhotoDataLoaded feeds the photo and mask into the view and switches to the yellow-marker
 * scene. Each scene rebuilds the bottom bar from a layout, recreates the selection tracker and
 * installs listeners that change brushes or scenes. The flags yellowAreaSelected and
 * redMarkerDrawn record progress, survive instance-state saves and gate confirmAndFinish, while
 * storeMask hands the view's mask and photo back to the activity's PhotoData before the screen is
 * left.
 */
package mirivo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.android.DimenUtils;

import app.log2.AppLogger;

import app.valdero.EditStep;

import app.resources2.IconIds;

import app.resources2.MenuIds;

import app.thumbnail2.ViewIds;

import app.telemetry.Analytics;

import app.android.ContextExtensions;

import navigation.EditorNavigator;

import features.FeatureChecker;

import photo.PhotoData;

import i18n.Strings;

import app.fragment.FragmentFinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import yo.app.R;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.core.DrawingView;
import yo.valdero.ui.view.BottomBarButton;

/**
 * Serves as its own DrawingView edit-event listener, click listener for the action button, and
 * listener for the decor view's system UI visibility.
 */
public class EditorFragment
        extends BaseEditorFragment
        implements DrawingView.EditEventListener, View.OnClickListener, View.OnSystemUiVisibilityChangeListener {
    private static final String TAG = "kh.d";

    // bottom bar scenes
    private static final int SCENE_RED_MARKER = 1;
    private static final int SCENE_YELLOW_MARKER = 2;
    /**
     * Scene 3 is also used as a bare literal: onColorKillEnded calls switchScene(3), and
     * onRedStrokeCommitted compares sceneId with 3.
     */
    private static final int SCENE_YELLOW_RESULTS = 3;

    private DrawingView drawingView;
    private BottomBarButtons buttons;
    private Button actionButton;
    /**
     * -1 means no bar has been built. switchSceneForced skips a rebuild only when the requested
     * scene equals this value, so -1 forces the first build, and recycleResources resets it so the
     * next load rebuilds the bar.
     */
    private int sceneId = -1;
    private ViewGroup bottomBar;
    private WeakReference seekbarHintViewReference = new WeakReference<>(null);
    /**
     * -1 means no options menu. onCreateOptionsMenu inflates only when this is positive, and
     * updateMenuForSession sets it before invalidating the menu.
     */
    private int menuRes = -1;
    private BottomBarClickListener buttonListener;
    /**
     * Starts as a no-op so it is never null before a scene installs a real listener.
     */
    private View.OnClickListener brushListener = EditorFragment::ignoreClick;
    private ViewGroup toastSection;
    /**
     * Set once the yellow selection has finished or an existing mask was loaded; confirmAndFinish
     * refuses to continue while it is false.
     */
    private boolean yellowAreaSelected;
    /**
     * Set once a committed red stroke has non-zero length, or when an existing mask is loaded.
     * confirmAndFinish checks it after yellowAreaSelected.
     */
    private boolean redMarkerDrawn;

    /**
     * Shared by the undo and preview buttons in every scene, so their behaviour does not change
     * when the bar is rebuilt.
     */
    private View.OnClickListener actionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ignore click action if color kill method is running
            if (drawingView.isColorKillActive()) {
                AppLogger.logDebug("EditorFragment", "bottom button click canceled");
                return;
            }
            int id = v.getId();
            if (id == R.id.undoButton) {
                drawingView.undo();
                return;
            }
            if (id == R.id.previewButton) {
                // The preview receives the photo as the view currently shows it, rotation
                // included.
                Bitmap bitmap = drawingView.getRotatedPhoto();
                EditorPreviewFragment fragment = new EditorPreviewFragment();
                fragment.setPreviewBitmap(bitmap);
                Bundle b = new Bundle();
                b.putInt("preview_mode", AbstractPreviewFragment.Mode.MODE_PREVIEW.ordinal());
                fragment.setArguments(b);
                // The current top fragment is hidden rather than replaced, and the transaction
                // goes on the back stack, so Back pops the preview and shows the editor again.
                Fragment current = FragmentFinder.getLastFragment(getValdeRoActivity().getSupportFragmentManager());
                FragmentTransaction t = getValdeRoActivity().getSupportFragmentManager().beginTransaction();
                if (current != null) {
                    t.hide(current);
                }
                t.add(EditorNavigator.CONTAINER_ID, fragment, "editor_preview").addToBackStack(null).commit();
                // The listener removes itself once the editor is current again, so registering on
                // every preview does not pile up work after each return.
                getValdeRoActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
            }
        }
    };

    /**
     * Runs on every back stack change but acts only when the activity's current fragment is an
     * EditorFragment. It then refreshes the undo and color-kill buttons and unregisters itself
     * from the activity's support fragment manager.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            Fragment fragment = getValdeRoActivity().getCurrentFragment();
            if (fragment instanceof EditorFragment) {
                updateBottomBar();
                FragmentManager fm = getValdeRoActivity().getSupportFragmentManager();
                fm.removeOnBackStackChangedListener(this);
            }
        }
    };

    /**
     * Attached in onCreateView and again whenever a selection starts; clearColorKiller detaches
     * it, so events raised while the view is committed or reset do not reach this fragment.
     */
    private DrawingView.ColorKillCallback colorKillCallback = new DrawingView.ColorKillCallback() {
        @Override
        public void onUndoComplete() {
            AppLogger.logInfo("EditorFragment", "onColorKillFinished");
            updateBottomButtons();
        }

        @Override
        public void onRedStrokeCommitted() {
            // Only scene 3 gets past this check; strokes committed in any other scene change no
            // flags and show no hint.
            if (sceneId != 3 || sceneId == 2) {
                return;
            }
            int sz = drawingView.getColorKillRedPathLength();
            // This is a 15 mm threshold converted to pixels; the path length is compared with it
            // as-is. For example, at an xdpi of 254 it is 15 × 254 / 25.4 = 150 px. A 120 px path
            // then only sets redMarkerDrawn, while a 200 px path also shows "Good job.".
            int shownSz = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 15, getContext().getResources().getDisplayMetrics()));
            if (sz > 0) {
                redMarkerDrawn = true;
            }
            if (sz > shownSz) {
                showGoodJob();
            }
        }

        // Hides the current toast.
        @Override
        public void onMaskRestored() {
            AppLogger.logInfo("EditorFragment", "onColorKillStarted");

            showColorKillUi();
        }

        @Override
        public void onUndoStarted() {
            updateUndoButton();
        }

        @Override
        public void onMaskEdited() {
            refreshMaskUi();
        }

        // Marks step 1 as done, re-enables every bar button and shows the step 2 hint before
        // moving to scene 3. switchScene does nothing if scene 3 is already showing.
        @Override
        public void onColorKillEnded() {
            AppLogger.logInfo("EditorFragment", "onSelectAreaModeEnabled");
            yellowAreaSelected = true;

            setAllButtonsEnabled(true);
            showEraseHint();
            switchScene(3);

        }

        @Override
        public void onNothingToUndo() {
            // Shown for two seconds, unlike the hints from showHint, which carry no duration here.
            showHintWithDuration(toastSection, Strings.get("\u0421\u043f\u0438\u0441\u043e\u043a \u0438\u0437\u043c\u0435\u0434\u043e\u043d\u0435\u043d\u0438\u0439 \u043f\u0443\u0441\u0442."), TimeUnit.SECONDS.toMillis(2));
        }

        @Override
        public void onPaintRejected() {
            showHint(toastSection, Strings.get("First select this area with Yellow marker, then erase with Red one"));

        }
    };

    /**
     * The name passed up is the one this class also uses as its log tag.
     */
    public EditorFragment() {
        super("EditorFragment");
    }

    /**
     * Used only as the initial brushListener, so a click before any scene is built does nothing.
     */
    private static void ignoreClick(View v) {
    }

    /**
     * The praise toast lasts three seconds.
     */
    private void showGoodJob() {
        showHintWithDuration(toastSection, Strings.get("Good job."), TimeUnit.SECONDS.toMillis(3));

    }

    @Override
    protected String getTitle() {
        return Strings.get("Erase the sky");
    }

    /**
     * Steps run in this order. An auto-masked source has its auto mask cleared first, even when a
     * later step consumes the press. Next the base class may consume the press. Unsaved undo
     * records then trigger the warning dialog and consume it. Otherwise the drawing changes are
     * dropped, editing is finished if canGoBack allows it, and false is returned.
     */
    @Override
    public boolean onBackPressed() {
        PhotoData editorData = this.getValdeRoActivity().currentPhoto;
        Objects.requireNonNull(editorData);
        PhotoData sourcePhoto = editorData.sourcePhoto;
        if ((sourcePhoto != null) && (sourcePhoto.landscapeInfo.getDefaultView().getManifest().getWasSkyAutoMasked()))
            getValdeRoActivity().clearAutoMask();
        if (super.onBackPressed()) {
            return true;
        }

        if (drawingView.hasUndoRecords()) {
            showBackWarning();
            return true;
        }

        drawingView.resetChanges();
        if (canGoBack()) {
            getValdeRoActivity().finishEditing();
        }
        return false;
    }

    @Override
    public void onEditStarted() {
        // Detaches the edit-event listener on the first notification, so later edits are not
        // reported to this fragment.
        drawingView.setOnEditEventListener(null);
    }

    @Override
    protected void onViewReady() {
        super.onViewReady();
        getValdeRoActivity().showEditor();
    }

    @Override
    public void onPhotoDataLoaded(PhotoData photoData) {
        // The menu is updated before the null check, so it changes even when no view exists. On a
        // first load sceneId is still -1, so the choice depends on the source photo.
        updateMenuForSession(photoData);
        // A 5 dp inset on every side of the photo.
        int padding = DimenUtils.dpToPx(getContext(), 5);
        if (drawingView == null) {
            return;
        }
        drawingView.setPhotoInsets(padding, padding, padding, padding);
        int rotation = photoData.landscapeInfo.getManifest().getDefaultView().getRotation();
        drawingView.setPhotoRotation(rotation);
        drawingView.setPhoto(photoData.photo, photoData.mask);
        // The PhotoData mask is recycled right after it is handed to setPhoto.
        photoData.recycleMask();
        drawingView.setTouchEnabled(true);
        // On a first load sceneId is -1, so this builds the yellow-marker bar and starts
        // selection.
        switchScene(SCENE_YELLOW_MARKER);
        // The button text follows the same three-way choice onClick uses. An auto-masked source
        // and a photo with no source both get the default text; any other photo with a source gets
        // "Next".
        if ((photoData.sourcePhoto != null) && (photoData.sourcePhoto.landscapeInfo.getDefaultView().getManifest().getWasSkyAutoMasked())) {
            actionButton.setText(Strings.getDefaultButtonText());
        } else if (photoData.hasSource()) {
            actionButton.setText(Strings.get("Next"));
            // An existing mask counts as both steps done, so confirmAndFinish will not stop the
            // user with a hint.
            if (photoData.mask != null) {
                yellowAreaSelected = true;
                redMarkerDrawn = true;
            }
        } else {
            actionButton.setText(Strings.getDefaultButtonText());
        }
        actionButton.setVisibility(View.VISIBLE);

        // Any preview left on top gets a fresh bitmap before the base class finishes handling the
        // load.
        restorePreview();
        super.onPhotoDataLoaded(photoData);
    }

    @Override
    public void onClick(View v) {
        // Only the action button is handled here; the bar buttons have their own listeners.
        if (v.getId() != R.id.button) {
            return;
        }

        PhotoData photoData = getPhotoData();
        if (photoData == null) {
            return;
        }

        // Auto-masked source or no source: the mask is applied at once. A source that was not
        // auto-masked: the step checks in confirmAndFinish run first.
        if ((photoData.sourcePhoto != null) && (photoData.sourcePhoto.landscapeInfo.getDefaultView().getManifest().getWasSkyAutoMasked()))
            applyAndFinish();
        else if (photoData.hasSource()) {
            confirmAndFinish();
        } else
            applyAndFinish();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Until updateMenuForSession runs, menuRes is -1 and no menu is inflated.
        if (menuRes > 0) {
            inflater.inflate(menuRes, menu);
            // Titles in the menu resource serve as lookup keys for the translated text.
            translateMenuTitles(menu);
            showSkyMenuItems(menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain toast_section, drawing, sky_eraser_bottom_bar and button,
        // because all four are used below without null checks.
        View view = inflater.inflate(R.layout.sky_eraser_fragment, container, false);
        toastSection = view.findViewById(R.id.toast_section);

        // The keys match onSaveInstanceState. The current field values are the fallback when a key
        // is missing.
        if (savedInstanceState != null) {
            yellowAreaSelected = savedInstanceState.getBoolean("EXTRA_YELLOW_AREA_SELECTED", yellowAreaSelected);
            redMarkerDrawn = savedInstanceState.getBoolean("EXTRA_RED_MARKER_DRAWN", redMarkerDrawn);
        }

        rootView = view;
        Window window = requireActivity().getWindow();
        // Paired with the reset in onDestroyView, so the decor view does not keep a reference to
        // this fragment.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(this);
        DrawingView drawingLayer = view.findViewById(R.id.drawing);
        drawingLayer.setContext(getActivity());
        // The red pen is the brush in place before any scene is chosen.
        drawingLayer.setBrushType(DrawingView.BrushType.RED_PEN);
        this.drawingView = drawingLayer;

        bottomBar = view.findViewById(R.id.sky_eraser_bottom_bar);

        // drawingView must be assigned first, because the callback is attached to it.
        attachColorKillCallback();

        // measure(0, 0) passes UNSPECIFIED specs, so the bar is measured at its natural size
        // before any layout pass.
        bottomBar.measure(0, 0);

        actionButton = view.findViewById(R.id.button);
        actionButton.setOnClickListener(this);

        return view;
    }

    /**
     * A result mask still held by the view is committed and copied into PhotoData before the view
     * goes away. storeMask then clears it from the view.
     */
    @Override
    public void onDestroyView() {
        Window window = requireActivity().getWindow();
        window.getDecorView().setOnSystemUiVisibilityChangeListener(null);
        if (this.drawingView != null) {
            if (this.drawingView.getResultMask() != null) {
                clearColorKiller();
                storeMask();
            }
        }
        super.onDestroyView();
    }

    /**
     * Each handled item clears the color killer before acting. Items not handled here also clear
     * it before being passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Forward runs the same step checks as the action button.
        if (item.getItemId() == R.id.forward) {
            confirmAndFinish();
            return true;
        }
        if (item.getItemId() == ViewIds.apply) {
            clearColorKiller();

            applyAndFinish();

            return true;
        }
        if (item.getItemId() == R.id.back) {
            // Back stores the mask in PhotoData before navigating, so returning to this screen can
            // restore it.
            clearColorKiller();

            storeMask();

            EditorNavigator.navigateBack(getFragmentManager(), true);

            return true;
        }
        if (item.getItemId() == ViewIds.openPhoto) {
            clearColorKiller();

            Activity activity = getActivity();
            // The editor stack is emptied before the activity is restarted.
            EditorNavigator.clearStack(getActivity().getSupportFragmentManager());

            Intent intent = new Intent(activity, ValdeRoActivity.class);
            intent.setAction("action_open_any");
            // With SINGLE_TOP, an instance already at the top of the task receives the intent
            // instead of a new instance being created.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);

            return true;
        }
        clearColorKiller();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // applyAndFinish disables touch; this turns it back on only when both photo data and a
        // loaded photo exist.
        if (getPhotoData() == null) {
            return;
        }
        // Touch is re-enabled only when the view reports a loaded photo.
        if (drawingView.isPhotoLoaded())
            drawingView.setTouchEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("EXTRA_YELLOW_AREA_SELECTED", yellowAreaSelected);
        outState.putBoolean("EXTRA_RED_MARKER_DRAWN", redMarkerDrawn);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The event is logged only when the activity's reportAnalytics flag is set.
        if (getValdeRoActivity().reportAnalytics) {
            Analytics.logEvent("dse_editor", null);
        }
    }

    /**
     * drawingView is set to null here; updateBottomBar and storeMask check for null. Resetting
     * sceneId means the next switchScene rebuilds the bar.
     */
    @Override
    public void recycleResources() {
        AppLogger.logInfo("EditorFragment", "recycle");
        drawingView.recycle();
        drawingView = null;
        sceneId = -1;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    /**
     * Returns early once recycleResources has set the view to null.
     */
    private void storeMask() {
        AppLogger.logInfo("EditorFragment", "storeMask");
        if (drawingView == null) {
            return;
        }
        // The old mask is recycled only when the view holds a loaded photo and PhotoData has a
        // mask. PhotoData's mask and photo are then replaced by the view's.
        if (drawingView.isPhotoLoaded()) {
            if (getValdeRoActivity().getPhotoData().mask != null) {
                getValdeRoActivity().getPhotoData().recycleMask();
            }
        }
        getValdeRoActivity().getPhotoData().mask = drawingView.getResultMask();
        getValdeRoActivity().getPhotoData().photo = drawingView.getPhoto();
        // Clearing the view's result mask lets onDestroyView detect that the mask has already been
        // stored, so it is not stored twice.
        drawingView.setResultMask(null);
    }

    private void updateColorKillerButton() {
        // Mode 1 shows the color-killer button as selected; any other mode shows it as unselected.
        if (drawingView.getColorKillerMode() == 1) {
            buttons.selectButton(ViewIds.colorKiller);
            return;
        }
        buttons.deselectButton(ViewIds.colorKiller);
    }

    /**
     * Expects the activity's fragment manager to hold at least one fragment. When the last one is
     * not an EditorFragment, the cast requires it to be an AbstractPreviewFragment. That preview
     * gets the current rotated photo, and the back stack listener is registered on the child
     * fragment manager.
     */
    private void restorePreview() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        Fragment f = fragmentList.get(fragmentList.size() - 1);
        if (f instanceof EditorFragment) {
            return;
        }
        AppLogger.logInfo("EditorFragment", "restorePreview: restoring ...");
        AbstractPreviewFragment previewFragment = (AbstractPreviewFragment) f;
        previewFragment.onPreviewReady(drawingView.getRotatedPhoto());
        getChildFragmentManager().addOnBackStackChangedListener(this.backStackListener);
    }

    /**
     * The callback is detached first, so nothing raised by the commit or reset reaches the UI. Any
     * pending color-kill mask is committed before the view returns to simple editing, and the undo
     * button is refreshed afterwards because the undo history may have changed.
     */
    private void clearColorKiller() {
        this.drawingView.setColorKillerUiCallback(null);
        if (drawingView.hasMask()) {
            drawingView.commitColorKill();
        }
        this.drawingView.resetToSimpleEdit();
        refreshUndoState();
    }

    /**
     * Starts red painting and then refreshes the bar.
     */
    private void undoLastStroke() {
        drawingView.startRedPainting();
        updateBottomBar();
    }

    private void setButtonEnabled(int viewId, boolean enabled) {
        // Ids missing from the current layout are skipped, because each scene inflates a different
        // set of buttons.
        BottomBarButton button = (BottomBarButton) bottomBar.findViewById(viewId);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Only direct children of the bar that are BottomBarButtons are changed; any other child keeps
     * its state.
     */
    private void setAllButtonsEnabled(boolean enabled) {
        for (int i = 0; i < bottomBar.getChildCount(); i++) {
            View v = bottomBar.getChildAt(i);
            if (v instanceof BottomBarButton) {
                v.setEnabled(enabled);
            }
        }
    }

    /**
     * Brings the bar's undo and color-kill buttons in line with the drawing view.
     */
    private void updateBottomBar() {
        // buttons is null before the first scene is built, and drawingView is null after
        // recycleResources, so either case makes this a no-op.
        if (buttons == null || drawingView == null) {
            return;
        }
        updateUndoButton();
        updateColorKillerButton();
    }

    private void updateBottomButtons() {
        updateBottomBar();
    }

    /**
     * The running color kill replaces the hint shown for the selection.
     */
    private void showColorKillUi() {
        hideToast();
    }

    /**
     * Undo is enabled exactly when the view has undo records.
     */
    private void updateUndoButton() {
        setButtonEnabled(R.id.undoButton, drawingView.hasUndoRecords());
    }

    private void refreshMaskUi() {
        updateUndoButton();
    }

    private void refreshUndoState() {
        updateUndoButton();
    }

    private void attachColorKillCallback() {
        this.drawingView.setColorKillerUiCallback(this.colorKillCallback);
    }

    /**
     * The id must exist in the current bar and be a BottomBarButton, because the cast and
     * setCaption are not null-checked. The undo button passes a null caption. Every click goes
     * through dispatchClick, which logs logName before calling the listener.
     */
    private void setupBarButton(int id, final String logName, String text, int
            imageRes, final View.OnClickListener listener) {

        BottomBarButton button = (BottomBarButton) this.bottomBar.findViewById(id);

        button.setCaption(text);
        button.setButtonDrawable(ContextExtensions.getRequiredDrawable(getActivity(), imageRes));

        button.setOnClickListener(v -> dispatchClick(logName, listener, v));
    }

    /**
     * Mode 1 becomes 2, and any other mode becomes 1. For example, 2 → 1, 1 → 2, and 0 → 1.
     */
    private void toggleColorKiller() {
        int mode = 1;
        if (this.drawingView.getColorKillerMode() == 1) {

            mode = 2;
        }

        this.drawingView.setColorKillerMode(mode);
        updateColorKillerButton();
    }

    private static void dispatchClick(String logName, View.OnClickListener listener, View v) {
        AppLogger.logInfo("EditorFragment", "onClick: %s", logName);
        listener.onClick(v);
    }

    private void applyAndFinish() {
        // Touch is turned off first so no stroke lands while the result is committed and stored.
        this.drawingView.setTouchEnabled(false);

        clearColorKiller();
        storeMask();
        finishWithResult(true);
    }

    /**
     * At most one message is shown, with the selection step taking priority. If yellowAreaSelected
     * is false, the select hint appears whatever redMarkerDrawn holds. If it is true and
     * redMarkerDrawn is false, the erase hint appears. If both are true, the message stays empty
     * and the mask is committed, stored and handed on to the sky editor step.
     */
    private void confirmAndFinish() {
        String message = "";
        if (!yellowAreaSelected) {
            message = Strings.get("Tap the sky to select a portion of it");
        } else if (!redMarkerDrawn) {
            message = Strings.get("Erase the sky - draw with Red marker over Yellow areas");
        }
        if (!TextUtils.isEmpty(message)) {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setMessage(message);
            // The dialog cannot be cancelled, so the user must press OK, which only dismisses it
            // and leaves the screen as it was.
            b.setCancelable(false);
            b.setPositiveButton("OK", (dialog, which) -> EditorFragment.dismissDialog(dialog, which));
            b.show();
            return;
        }
        clearColorKiller();
        storeMask();
        getValdeRoActivity().navigateTo(EditStep.SKY_EDITOR);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void showRecoverHint() {
        showHint(toastSection, Strings.get("Use Blue marker to recover."));

    }

    /**
     * The callback is attached again here because setupYellowMarkerBar calls clearColorKiller,
     * which detaches it, just before starting the selection.
     */
    private void showSelectHint() {
        attachColorKillCallback();

        String step1 = Strings.format("Step {0}.", "1") + " " + Strings.get("Tap the sky to select a portion of it");

        showHint(toastSection, step1);
    }

    private void showEraseHint() {
        String step2 = Strings.format("Step {0}.", "2") + " " + Strings.get("Erase the sky - draw with Red marker over Yellow areas");
        showHint(toastSection, step2);
    }

    /**
     * Uses the results layout with the alternate marker icons. The pen, eraser and yellow buttons
     * share one ResultsButtonListener. Every button is then enabled, and the yellow pen is
     * selected on the freshly built tracker.
     */
    private void setupYellowResultsBar(LayoutInflater inflater) {
        inflateBottomBar(R.layout.eraser_bottom_bar_yellow_marker_results_items, inflater);
        this.buttonListener = new ResultsButtonListener();
        this.brushListener = this.buttonListener;
        setupBarButton(R.id.undoButton, "undo", null, IconIds.undo, this.actionListener);
        setupBarButton(R.id.penButton, "red marker", Strings.get("Erase"), IconIds.redMarkerAlt, this.buttonListener);
        setupBarButton(R.id.eraserButton, "blue marker", Strings.get("Recover"), IconIds.blueMarkerAlt, this.brushListener);
        setupBarButton(R.id.yellowPenButton, "yellow marker", Strings.get(Strings.get("Select")), IconIds.yellowMarker, this.brushListener);
        setupBarButton(R.id.previewButton, "preview", Strings.get("Preview"), IconIds.preview, this.actionListener);
        updateBottomBar();

        setAllButtonsEnabled(true);

        this.buttons.selectButton(R.id.yellowPenButton);
    }

    private void switchScene(int scene) {
        switchSceneForced(scene, false);
    }

    /**
     * Rebuilds the bar unless it is already showing the requested scene and isForced is false.
     * With no activity or no view it returns without touching sceneId, so a later call tries
     * again. An id that matches no case leaves the bar unchanged but is still stored in sceneId.
     */
    private void switchSceneForced(int scene, boolean isForced) {
        AppLogger.logInfo("EditorFragment", "showScene: force=%b, sceneId=%d, currentSceneId=%d", isForced, scene, this.sceneId);
        if (!isForced && (sceneId == scene)) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        ViewGroup rootView = (ViewGroup) getView();
        if (rootView == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        switch (scene) {
            case SCENE_YELLOW_MARKER: {
                setupYellowMarkerBar(inflater);
                break;
            }
            case SCENE_RED_MARKER: {
                setupRedMarkerBar(inflater);
                break;
            }
            case SCENE_YELLOW_RESULTS: {
                setupYellowResultsBar(inflater);
                break;
            }
        }
        sceneId = scene;
    }

    /**
     * The order matters: inflate, install listeners, select the yellow pen, end any running color
     * kill, start a new selection (which attaches the callback again) and then refresh undo state.
     * When the photo has a source and is not expanded, only the yellow pen and undo stay enabled
     * until onColorKillEnded enables them all.
     */
    private void setupYellowMarkerBar(LayoutInflater inflater) {
        inflateBottomBar(R.layout.eraser_bottom_bar_yellow_marker_items, inflater);
        this.buttonListener = new ResultsButtonListener();
        this.brushListener = this.buttonListener;
        setupBarButton(R.id.undoButton, "undo", null, IconIds.undo, this.actionListener);
        setupBarButton(R.id.penButton, "red marker", Strings.get("Erase"), IconIds.redMarker, this.buttonListener);
        setupBarButton(R.id.eraserButton, "blue marker", Strings.get("Recover"), IconIds.blueMarker, this.brushListener);
        setupBarButton(R.id.yellowPenButton, "yellow marker", Strings.get(Strings.get("Select")), IconIds.yellowMarker, this.brushListener);
        setupBarButton(R.id.previewButton, "preview", Strings.get("Preview"), IconIds.preview, this.actionListener);
        this.buttons.selectButton(R.id.yellowPenButton);
        clearColorKiller();

        startSelection();

        updateBottomBar();
        if (getPhotoData().hasSource() && !this.getPhotoData().getExpanded()

        ) {
            setAllButtonsEnabled(false);
            setButtonEnabled(R.id.yellowPenButton, true);
            setButtonEnabled(R.id.undoButton, true);
        }
    }

    /**
     * The hint is shown first because showSelectHint attaches the callback, so events from
     * startColorKillPixel reach this fragment.
     */
    private void startSelection() {

        showSelectHint();
        drawingView.startColorKillPixel();
    }

    /**
     * Ignores clicks while a color kill is running, then lets the subclass act on the button id. A
     * true result moves the highlight to the clicked button; a false result, used for the
     * color-killer toggle, leaves the highlight to updateColorKillerButton.
     */
    private abstract class BottomBarClickListener implements View.OnClickListener {
        private BottomBarClickListener() {
        }

        protected abstract boolean handleButtonId(int buttonId);

        @Override
        public void onClick(View v) {
            // ignore click action if color kill method is running
            if (drawingView.isColorKillActive()) {
                AppLogger.logDebug("EditorFragment", "bottom button click canceled");
                return;
            }
            int buttonId = v.getId();
            if (!handleButtonId(buttonId)) {
                return;
            }

            EditorFragment.this.buttons.clearSelection();
            EditorFragment.this.buttons.selectButton(v.getId());
        }
    }

    /**
     * Installed for the red-marker scene. Pen, eraser and smart-eraser set the brush type, and the
     * yellow pen rebuilds the bar as the yellow-marker scene.
     */
    private class BrushButtonListener extends BottomBarClickListener {
        private BrushButtonListener() {
            super();
        }

        @Override
        protected boolean handleButtonId(int buttonId) {
            if (buttonId == R.id.penButton) {
                EditorFragment.this.drawingView.setBrushType(DrawingView.BrushType.RED_PEN);
                return true;
            }

            if (buttonId == R.id.eraserButton) {
                EditorFragment.this.drawingView.setBrushType(DrawingView.BrushType.BLUE_PEN);
                return true;
            }

            if (buttonId == R.id.smartEraserButton) {
                EditorFragment.this.drawingView.setBrushType(DrawingView.BrushType.SMART_ERASER);
                return true;
            }

            if (buttonId == R.id.yellowPenButton) {
                switchScene(SCENE_YELLOW_MARKER);
                return true;
            }
            // Ids not matched above still return true, so their button is highlighted.
            if (buttonId != ViewIds.colorKiller) {
                return true;
            }
            toggleColorKiller();

            return false;
        }
    }

    /**
     * Installed for the yellow-marker and results scenes. Here pen and eraser start painting modes
     * and show hints instead of only setting a brush.
     */
    private class ResultsButtonListener extends BottomBarClickListener {
        private ResultsButtonListener() {
            super();
        }

        private void resetToDefaultScene() {
            clearColorKiller();
            switchScene(SCENE_RED_MARKER);
        }

        @Override
        protected boolean handleButtonId(int buttonId) {
            if (buttonId == R.id.penButton) {
                undoLastStroke();
                showEraseHint();
            } else if (buttonId == R.id.eraserButton) {
                EditorFragment.this.drawingView.startBluePainting();
                showRecoverHint();

            } else if (buttonId == R.id.yellowPenButton) {
                // The yellow scene is rebuilt, and so restarts selection, only when the yellow pen
                // is not already selected. Because the rebuild replaces buttons, the base onClick
                // then selects yellow on the new tracker.
                if (!EditorFragment.this.buttons.yellowPenButton.isSelected()) {
                    switchSceneForced(SCENE_YELLOW_MARKER, true);
                }
                return true;
            } else if (buttonId != ViewIds.colorKiller) {
                // Ids that match no branch change nothing here but still return true, so their
                // button is highlighted.
                if (buttonId == R.id.closeSeekBar) {
                    resetToDefaultScene();
                }
            } else {
                toggleColorKiller();
                return false;

            }
            return true;
        }
    }

    /**
     * Looks up the buttons of the bar that is currently inflated; ids the layout lacks stay null
     * and are skipped. selectedViews remembers what was selected so clearSelection can unselect
     * it.
     */
    private class BottomBarButtons {
        private final View colorKillButton;
        private final View eraserButton;
        private final View magicThresholdSeekBar;
        private final View penButton;
        private final View previewButton;
        private final View smartEraserButton;
        private final View undoButton;
        private final View yellowPenButton;
        private List<View> selectedViews;

        BottomBarButtons(View root) {
            this.penButton = root.findViewById(R.id.penButton);
            this.eraserButton = root.findViewById(R.id.eraserButton);
            this.undoButton = root.findViewById(R.id.undoButton);
            this.previewButton = root.findViewById(R.id.previewButton);
            this.magicThresholdSeekBar = root.findViewById(R.id.magic_threshold_seek_bar);
            this.smartEraserButton = root.findViewById(R.id.smartEraserButton);
            this.yellowPenButton = root.findViewById(R.id.yellowPenButton);
            this.colorKillButton = root.findViewById(ViewIds.colorKiller);
            this.selectedViews = new ArrayList<>();
        }

        /**
         * Each call compares only one field's id, so selectButton tries all five fields and
         * selects just the one that matches. Selecting the same view twice adds it to the list
         * twice.
         */
        private void selectView(View v, int buttonId) {
            if (v == null) {
                return;
            }
            if (v.getId() == buttonId) {
                v.setSelected(true);
                selectedViews.add(v);
            }
        }

        private void deselectView(View v, int buttonId) {
            if (v == null) {
                return;
            }
            if (v.getId() == buttonId) {
                v.setSelected(false);
                selectedViews.remove(v);
            }
        }

        public void selectButton(int buttonId) {
            selectView(this.penButton, buttonId);
            selectView(this.eraserButton, buttonId);
            selectView(this.smartEraserButton, buttonId);
            selectView(this.yellowPenButton, buttonId);
            selectView(this.colorKillButton, buttonId);
        }

        public void deselectButton(int buttonId) {
            deselectView(this.penButton, buttonId);
            deselectView(this.eraserButton, buttonId);
            deselectView(this.smartEraserButton, buttonId);
            deselectView(this.yellowPenButton, buttonId);
            deselectView(this.colorKillButton, buttonId);
        }

        /**
         * Unselects every tracked view and empties the list, whatever order the views were added
         * in.
         */
        public void clearSelection() {
            for (View v : selectedViews) {
                v.setSelected(false);
            }
            selectedViews.clear();
        }


    }

    /**
     * Negative cancels the dialog. Positive drops the drawing changes and pops the back stack, but
     * only when the host still has a fragment manager. The dialog is dismissed either way.
     */
    private class WarningDialogListener implements DialogInterface.OnClickListener {
        private final BaseEditorFragment host;

        public WarningDialogListener(BaseEditorFragment host) {
            this.host = host;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            AppLogger.logInfo("WarningDialog", "button press %d", which);
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.cancel();
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    FragmentManager fm = this.host.getFragmentManager();
                    if (fm != null) {
                        drawingView.resetChanges();
                        fm.popBackStack();
                    }
                    dialog.dismiss();
                    return;
                default:
                    Log.d(TAG, "Unsupported dialog button type: " + which);
                    return;
            }
        }
    }

    /**
     * Set in onCreateView to the inflated layout.
     */
    private View rootView;
    private WarningDialogListener warningListener = new WarningDialogListener(this);

    private void translateMenuTitles(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setTitle(Strings.get(item.getTitle().toString()));
        }
    }

    /**
     * The open-photo item is made visible only when FeatureChecker reports support for this
     * activity.
     */
    private void showSkyMenuItems(Menu menu) {
        if (!FeatureChecker.isSupported(getActivity())) {
            return;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == ViewIds.openPhoto) {
                item.setVisible(true);
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose OK or Cancel, both handled by
     * warningListener.
     */
    protected void showBackWarning() {
        AppLogger.logInfo("EditorFragment", "showBackWarning");
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(Strings.get("Warning"));
        b.setMessage(Strings.get("Your changes will be lost"));
        b.setPositiveButton("OK", warningListener);
        b.setNegativeButton(Strings.get("Cancel"), warningListener);
        b.setCancelable(false);
        b.create().show();
    }

    /**
     * Uses the main layout, with BrushButtonListener on all three marker buttons, and selects the
     * red pen.
     */
    private void setupRedMarkerBar(LayoutInflater inflater) {
        inflateBottomBar(R.layout.eraser_main_bottom_bar_items, inflater);

        this.buttonListener = new EditorFragment.BrushButtonListener();
        brushListener = this.buttonListener;

        setupBarButton(R.id.undoButton, "undo", null, IconIds.undo, this.actionListener);
        setupBarButton(R.id.penButton, "red marker", Strings.get("Erase"), IconIds.redMarker, this.brushListener);
        setupBarButton(R.id.eraserButton, "blue marker", Strings.get("Recover"), IconIds.blueMarker, this.brushListener);
        setupBarButton(R.id.yellowPenButton, "yellow marker", Strings.get(Strings.get("Select")), IconIds.yellowMarker, this.brushListener);
        setupBarButton(R.id.previewButton, "preview", Strings.get("Preview"), IconIds.preview, this.actionListener);
        this.buttons.selectButton(R.id.penButton);
        updateBottomBar();

    }

    /**
     * Old children are removed before the new layout is attached. The tracker is then rebuilt so
     * it points at the new views, which drops any previous selection list.
     */
    private void inflateBottomBar(int layoutId, LayoutInflater inflater) {
        this.bottomBar.removeAllViews();
        inflater.inflate(layoutId, this.bottomBar, true);
        this.buttons = new BottomBarButtons(this.bottomBar);
    }

    /**
     * The current scene comes first. For example, with sceneId 2 the selection menu is used
     * whatever the source. With sceneId -1, an auto-masked source or no source gives the apply
     * menu, and any other source gives the forward menu. Invalidating makes onCreateOptionsMenu
     * run again with the new menuRes.
     */
    private void updateMenuForSession(PhotoData photoData) {
        if ((sceneId == SCENE_YELLOW_MARKER || sceneId == SCENE_YELLOW_RESULTS)) {
            menuRes = MenuIds.selection;
        } else if ((photoData.sourcePhoto != null) && (photoData.sourcePhoto.landscapeInfo.getDefaultView().getManifest().getWasSkyAutoMasked()))
            menuRes = MenuIds.apply;
        else if (photoData.hasSource()) {
            menuRes = R.menu.sky_eraser_forward;
        } else {
            menuRes = MenuIds.apply;
        }
        getActivity().invalidateOptionsMenu();
    }
}
