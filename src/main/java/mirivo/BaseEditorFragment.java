/*
 * Base class for the editor step fragments hosted by a ValdeRoActivity. When its view is created,
 * it either asks the activity's data holder for photo data, showing progress until
 * onPhotoRequestFinished runs, or passes along data the holder already has on the next handler
 * turn. All steps of one host share its AuthorLandscapeViewModel. This fragment adds its
 * saving-signal listener and error, saved and dismiss callbacks in onCreate and whenever it is
 * shown again, and drops them when hidden or destroyed. Saving goes through ensureStorageAccess,
 * which checks SAF or asks for the runtime storage permission before the view model saves. It also
 * runs progress UI and an animated hint that can hide itself.
 */
package mirivo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.activity.ActivityResultController;
import app.activity.StoragePermissionWizard;
import app.author.AuthorLandscapeViewModel;
import app.image.Checks;
import app.log2.AppLogger;
import app.resources2.ThemeAttrIds;
import app.resources2.ViewIds;
import app.storage.LandscapeStorage2;
import dataholder.SkyEraserDataHolder;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import i18n.Strings;
import pritavan.LandscapeMigrationController;
import kotlin.Unit;
import menu.BackClickListener;
import model.ErrorMessage;
import photo.PhotoData;
import rs.lib.mp.event.ObjectEventListener;
import statusbar.StatusBarTinter;
import app.android.ToastUtils;

import java.util.Objects;

import yo.app.R;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.saf.LandscapeStorage;
import yo.lib.mp.model.storage.YoStorage;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.ui.view.TransientNotification;
import yo.ui.view.ProgressView;

abstract public class BaseEditorFragment extends Fragment {
	/**
	 * Key written into every saved state bundle, so onCreate can tell a recreated fragment from a
	 * new one.
	 */
	private static final String EXTRA_RESTORED = "extra_restored";

	protected final String logTag;
	private Handler handler;
	/**
	 * Read from the fragment arguments in onCreate; finishOnExit is also forced to true by
	 * finishWithResult.
	 */
	private boolean saveOnExit;
	private boolean finishOnExit;
	private boolean dataUpdated;
	/**
	 * Holds one outstanding request only; a second requestPermission call before the answer
	 * replaces it and the first callback is never run.
	 */
	private PermissionRequest pendingPermission;
	/**
	 * The hint currently shown; toastShownTime records when it was shown, so a delayed
	 * HideToastTask can tell whether its hint is still current.
	 */
	private View toastView;
	private long toastShownTime;
	private ProgressDialog progressDialog;
	/**
	 * The host's progress view, taken in onAttach; when it is null, progress falls back to a
	 * dialog.
	 */
	private ProgressView progressView;
	private boolean restored;
	private LandscapeMigrationController photoRequest;
	// LANDSCAPE
	private ActivityResultController activityResultHelper;
	private final StoragePermissionWizard storagePermissionWizard;
	private AuthorLandscapeViewModel viewModel;
	private ObjectEventListener landscapeListener;
	/**
	 * These callbacks are built once, so onDestroy can compare by identity with what the view
	 * model holds.
	 */
	private final Function1 landscapeUpdateCallback;
	private final Function0 restartCallback;
	private final Function1 updateCallback;

	public BaseEditorFragment(String logTag) {
		restartCallback = () -> refreshLandscape();
		landscapeUpdateCallback = given0 -> showLandscapeError((ErrorMessage)given0);
		updateCallback = given0 -> onLandscapeUpdated((Boolean)given0);
		landscapeListener = given0 -> onUpdateResult((Boolean)given0);
		this.logTag = logTag;

		// The same value is passed as the request code in requestStoragePermission.
		activityResultHelper = new ActivityResultController(11);
		storagePermissionWizard = new StoragePermissionWizard(this, activityResultHelper);
	}

	/**
	 * Passed to the data holder in requestPhotoData; subclasses may override it to return false.
	 */
	public boolean requiresLandscape() {
		return true;
	}

	abstract protected String getTitle();

	/**
	 * request storage permission for storing the current landscape;
	 * if it is granted the landscape is saved, otherwise the rationale dialog is shown
	 */
	private void requestStoragePermission(boolean overrideSaved) {
		// If the permission is already held, the callback runs at once with true; otherwise
		// onRequestPermissionsResult answers later.
		requestPermission(granted -> handleStoragePermission(overrideSaved, granted),
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				11);
	}

	private void updateProgress(boolean isOn) {
		if (isOn)
			showProgress();
		else
			hideProgress();
	}

	private void setupToolbar() {
		// Needs the fragment's view and an AppCompatActivity host, so it can only run once the
		// view exists, as it does from onViewCreated.
		Toolbar toolbar = getView().findViewById(R.id.toolbar);
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		activity.setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new BackClickListener(getActivity()));
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setHasOptionsMenu(true);
	}

	/**
	 * Static, so it can be shown without a fragment; it cannot be cancelled, so the user has to
	 * press OK, whose handler does nothing beyond closing it.
	 */
	public static void showMemoryWarning(Activity activity) {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		builder.setMessage(Strings.translate("Not enough memory.") + "\n" + Strings.translate("Editing is not available."));
		builder.setCancelable(false);
		builder.setPositiveButton("OK", (d, w) -> onDialogDismissed(d, w));
		builder.show();
	}

	private static void onDialogDismissed(android.content.DialogInterface dialogInterface, int i) {
	}

	/**
	 * Used as the view model's dismiss callback; the null return stands in for Kotlin's Unit.
	 */
	private Unit refreshLandscape() {
		ensureStorageThenLoad(true);
		return null;
	}

	/**
	 * showing an error message
	 *
	 * @param message - error message
	 */
	private Unit showLandscapeError(ErrorMessage message) {
		showMessage(message);
		return null;
	}

	/**
	 * Only a true result has effect: it records on the host that the landscape was updated and
	 * whether it has a source, sets dataUpdated, and then runs onPhotoDataReady, which may finish
	 * the edit.
	 */
	private Unit onLandscapeUpdated(Boolean isFullyLoaded) {
		if (isFullyLoaded) {
			getHostActivity().putBoolean("param_landscape_updated", true);
			if(viewModel != null) {
				getHostActivity().putBoolean("param_new_landscape", viewModel.getLandscape().hasSource());
			}
			setDataUpdated(true);
			onPhotoDataReady();
		}
		return null;
	}

	/**
	 * toggle progress when loading or saving
	 *
	 * @param isOn - true - turn it on, false - turn if off
	 */
	private void onUpdateResult(Boolean isOn) {
		if (isOn) {
			showProgress();
		} else {
			hideProgress();
		}
	}

	/**
	 * Bound in onCreate to the migration controller's progress visibility changes.
	 */
	private Unit onProgressToggled(Boolean isOn) {
		updateProgress(isOn);
		return null;
	}

	/**
	 * reagain load photo data from the data holder
	 */
	private void reloadPhotoData() {
		loadPhotoDataIfNeeded();
	}

	/**
	 * request photo data finished callback
	 *
	 * @param photoData
	 */
	private void onPhotoRequestFinished(PhotoData photoData) {
		AppLogger.logInfo(logTag, "onRequestFinished");
		onPhotoDataLoaded(photoData);
	}

	/**
	 * On denial the rationale dialog's Retry repeats the request, so the user can loop until the
	 * permission is granted or they cancel.
	 */
	private void handleStoragePermission(boolean overrideSaved, boolean isGranted) {
		if (!isGranted) {
			showPermissionRationale(overrideSaved);
			return;
		}

		loadLandscape(overrideSaved);
	}

	/**
	 * calls onPhotoDataLoaded if the data holder already has photo data
	 */
	private void loadPhotoDataIfNeeded() {
		// Null when the host is not a data holder or holds no data yet, and then nothing happens.
		PhotoData photoData = getPhotoData();
		if(photoData == null) return;
		onPhotoDataLoaded(photoData);
	}

	/**
	 * save the current landscape through the view model
	 */
	private void ensureStorageThenLoad(boolean overrideSaved) {
		// If the landscape storage is initialized, the call goes through loadLandscape; otherwise
		// saveLandscape is called directly. Both paths reach the view model.
		LandscapeStorage landscapeStorage = (LandscapeStorage)YoStorage.getLandscapeStorageAccess();
		if (landscapeStorage.isInitialized()) {
			loadLandscape(overrideSaved);
		} else {
			viewModel.saveLandscape();
		}
	}

	/**
	 * call ViewModel.saveLandscape()
	 */
	private void loadLandscape(boolean confirmOverlay) {
		viewModel.saveLandscape();
	}

	/**
	 * show message in a toast
	 *
	 * @param message - message to show
	 */
	private void showMessage(ErrorMessage message) {
		// The ErrorMessage duration is mapped to a Toast length by ToastUtils.
		Toast.makeText(getActivity(), message.text, ToastUtils.toToastLength(message.duration)).show();
	}

	/**
	 * retry to save landscape again
	 *
	 * @param overrideSaved - passed on to the permission request
	 * @param dialog        - dialog
	 * @param id            - button id
	 */
	private void onRetryClicked(boolean overrideSaved, DialogInterface dialog, int id) {
		requestStoragePermission(overrideSaved);
	}

	/**
	 * user cancelled dialog for permission rationale
	 *
	 * @param dialog - dialog
	 * @param id     - id of the dialog
	 */
	private static void onDialogCancelled(DialogInterface dialog, int id) {
	}

	protected void setDataUpdated(boolean value) {
		this.dataUpdated = value;
	}

	protected boolean isFinishOnExit() {
		return finishOnExit;
	}

	protected boolean isSaveOnExit() {
		return saveOnExit;
	}

	/**
	 * Without a duration the hint stays until hideToast or the next hint replaces it;
	 * showHintWithDuration below hides it on its own.
	 */
	protected void showHint(ViewGroup container, String message) {
		showHintInternal(container, message, false, -1);
	}

	protected void showHintWithDuration(ViewGroup container, String message, long durationMillis) {
		showHintInternal(container, message, false, durationMillis);
	}

	/**
	 * @param container      - parent view
	 * @param message        - message to show
	 * @param doneAlready    selects which state the notification takes when the animation starts
	 * @param durationMillis time to show the message in milliseconds, or zero or negative to keep it shown
	 */
	protected void showHintInternal(ViewGroup container, String message, boolean doneAlready, long durationMillis) {
		AppLogger.logDebug(logTag, "showHint: message=%s", message);
		// The previous hint is animated out first, which also resets toastShownTime.
		if (toastView != null) {
			hideToast();
		}

		Activity activity = getActivity();
		if (activity == null) return;
		TransientNotification toastView = null;
		// Reuses the container's first child if it has one, so repeated hints in one container
		// share a single view.
		if (container.getChildCount() == 0) {
			LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			toastView = (TransientNotification)layoutInflater.inflate(R.layout.view_transient_notification, container, false);
			container.addView(toastView);
		} else {
			toastView = (TransientNotification)container.getChildAt(0);
		}
		((TextView)toastView.findViewById(R.id.message)).setText(message);
		this.toastView = toastView;
		// The hint slides in over 500 ms at a linear rate and is made visible when the animation
		// ends.
		Animation anim = AnimationUtils.loadAnimation(toastView.getContext(), ThemeAttrIds.notificationIn);
		anim.setDuration(500);
		anim.setInterpolator(new LinearInterpolator());
		TransientNotification finalToastView = toastView;
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (doneAlready) {
					finalToastView.showTintedBackground();
				} else {
					finalToastView.showPlainBackground();
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				finalToastView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		toastView.startAnimation(anim);
		// Example: hint A is shown at t=1000 with 3000 ms, then hint B at t=2000. A's task runs at
		// t=4000, finds toastShownTime 2000 instead of 1000, and leaves B showing.
		toastShownTime = System.currentTimeMillis();
		if (durationMillis > 0L) {
			// A duration of zero or less posts nothing; this needs the handler, which is made in
			// onCreate.
			handler.postDelayed(new HideToastTask(toastShownTime), durationMillis);
		}
	}

	public void showPermissionRationale(boolean overrideSaved) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String title = Strings.translate(Strings.translate("New landscape"));
		builder
				.setMessage(Strings.translate("YoWindow requires a permission to store the landscape before using it."))
				.setCancelable(true)
				.setTitle(title)
				.setNegativeButton(Strings.translate("Cancel"), (d, w) -> onDialogCancelled(d, w))
				.setPositiveButton(Strings.translate("Retry"), (d, w) -> onRetryClicked(overrideSaved, d, w));
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Throws if the host holds no photo data or it has no landscape info.
	 */
	protected LandscapeInfo getLandscapeInfo() {
		return Objects.requireNonNull(getPhotoData().landscapeInfo);
	}

	/**
	 * start progress with model progress if progress view supplied
	 * otherwise start default indefinite progress dialog
	 */
	protected void showProgress() {
		AppLogger.logInfo(logTag, "showProgress");
		if (this.progressView != null) {
			showProgressView();
		} else {
			showProgressDialog();
		}
	}

	/**
	 * Returns null when the activity does not implement BooleanStore or the fragment is detached.
	 */
	public BooleanStore getHostActivity() {
		if(getActivity() instanceof BooleanStore) {
			return (BooleanStore) getActivity();
		}
		return null;
	}

	protected void showProgressDialog() {
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		// Keeps at most one dialog; a call while it is shown does nothing until
		// dismissProgressDialog clears the field.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(Strings.translate("Please wait..."));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
	}

	/**
	 * @return photo data from data holder
	 */
	protected PhotoData getPhotoData() {
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof SkyEraserDataHolder) {
			return ((SkyEraserDataHolder)activity).getPhotoData();
		}
		return null;
	}

	protected void showProgressView() {
		// Always indeterminate, with a fixed wait text.
		if (this.progressView == null) return;
		this.progressView.setVisibility(View.VISIBLE);

		((ProgressBar)this.progressView.findViewById(R.id.progress_bar)).setIndeterminate(true);
		((TextView)this.progressView.findViewById(ViewIds.progressText)).setText(Strings.translate("Please wait..."));
	}

	protected ValdeRoActivity getValdeRoActivity() {
		return (ValdeRoActivity)getActivity();
	}

	/**
	 * Unlike getPhotoData, this throws when the host does not implement the interface and names
	 * the activity class in the message; a detached fragment gets null, since a null cast
	 * succeeds.
	 */
	public synchronized SkyEraserDataHolder getDataHolder() {
		Object activity = getActivity();
		try {
			return ((SkyEraserDataHolder)activity);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getName() + " must implement SkyEraserDataHolder");
		}
	}

	/**
	 * set activity's action bar title to the fragment's toolbar title
	 */
	protected void updateActionBar() {
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		if (activity == null) return;
		if (activity.getSupportActionBar() != null) {
			activity.getSupportActionBar().setTitle(getTitle());
		}
	}

	protected AuthorLandscapeViewModel getViewModel() {
		return viewModel;
	}

	/**
	 * Only the progress view is checked, so dialog-based progress reports false here and in
	 * canGoBack.
	 */
	public boolean isShowingProgress() {
		if (isProgressViewShown())
			return true;
		return false;
	}

	public boolean isDataUpdated() {
		return dataUpdated;
	}

	protected void hideToast() {
		// Reset first, so any pending HideToastTask finds a different timestamp and does nothing.
		toastShownTime = 0L;
		if (toastView != null) {
			AppLogger.logDebug(logTag, "hideToast");
			final View toastView = this.toastView;
			Animation anim = AnimationUtils.loadAnimation(toastView.getContext(), ThemeAttrIds.notificationOut);
			anim.setDuration(500);
			anim.setInterpolator(new LinearInterpolator());
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					toastView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			toastView.startAnimation(anim);
			// The field is cleared at once while the local reference finishes its 500 ms fade, so
			// a new hint can start during the fade-out.
			this.toastView = null;
		}
	}

	protected void hideProgress() {
		AppLogger.logInfo(logTag, "hideProgress");
		if (this.progressView != null) {
			hideProgressView();
		}

		// The dialog is dismissed no matter which kind of progress showProgress chose.
		dismissProgressDialog();
	}

	protected void dismissProgressDialog() {
		if (this.progressDialog == null) return;
		this.progressDialog.cancel();
		this.progressDialog = null;
	}

	protected void hideProgressView() {
		if (this.progressView == null) return;
		this.progressView.setVisibility(View.GONE);
	}

	protected boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	protected boolean isProgressViewShown() {
		if (this.progressView == null)
			return false;
		return this.progressView.getVisibility() == View.VISIBLE;
	}

	public boolean isRestored() {
		return restored;
	}

	/**
	 * Runs from onCreate and whenever the fragment is shown again; the setters replace callbacks
	 * set by any other fragment, so the step shown last receives the view model's results.
	 */
	protected void registerListeners() {
		viewModel.getSavingSignal().add(landscapeListener);
		viewModel.setOnError(landscapeUpdateCallback);
		viewModel.setOnSaved(updateCallback);
		viewModel.setOnDismiss(restartCallback);
	}

	protected void onPhotoDataReady() {
		hideProgress();
		if (finishOnExit) getValdeRoActivity().finishEdit();
	}

	/**
	 * Subclasses override this to use the data; the base only ends the progress started by
	 * requestPhotoData.
	 */
	public void onPhotoDataLoaded(PhotoData photoData) {
		AppLogger.logInfo(logTag, "onPhotoDataLoaded");
		hideProgress();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		activityResultHelper.onActivityResult(requestCode, resultCode, data, null);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a ValdeRoActivity, otherwise the cast throws.
		ValdeRoActivity activity = (ValdeRoActivity)requireActivity();
		progressView = activity.getProgressView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.logDebug(logTag, "onCreate: state=%s", savedInstanceState);
		// Scoped to the activity, so every editor fragment of the same host shares this view model
		// and it outlives this fragment.
		viewModel = (AuthorLandscapeViewModel)new ViewModelProvider(requireActivity()).get(AuthorLandscapeViewModel.class);

		// LANDSCAPE
		registerListeners();

		handler = new Handler();

		// Missing arguments leave both flags false.
		Bundle args = getArguments();
		if(args != null) {
			saveOnExit = args.getBoolean("arg_save_on_exit", false);
			finishOnExit = args.getBoolean("arg_finish_on_exit", false);
		}

		// True only when the state was written by onSaveInstanceState, that is, after recreation.
		restored = savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_RESTORED, false);
		photoRequest = new LandscapeMigrationController();
		photoRequest.onProgressVisibilityChanged = given0 -> onProgressToggled((Boolean)given0);
	}

	@Override
	public void onDestroy() {
		AppLogger.logDebug(logTag, "onDestroy");
		activityResultHelper.reset();
		photoRequest.cancelMigration();
		photoRequest = null;
		viewModel.getSavingSignal().remove(landscapeListener);
		// The activity's view model outlives this fragment, so its callbacks are dropped unless
		// another fragment has set its own since.
		if (viewModel.getOnSaved() == updateCallback) {
			viewModel.setOnError(null);
			viewModel.setOnSaved(null);
			viewModel.setOnDismiss(null);
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		AppLogger.logDebug(logTag, "onDestroyView");
		// The subclass hook runs before progress is hidden.
		recycleResources();

		hideProgress();
		super.onDestroyView();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		AppLogger.logDebug(logTag, "onHiddenChanged: hidden=%s", hidden);
		super.onHiddenChanged(hidden);
		if (hidden) {
			// Only the signal listener is removed; the view model's callback fields stay set until
			// another registerListeners call replaces them or onDestroy drops them.
			viewModel.getSavingSignal().remove(landscapeListener);
		} else {
			registerListeners();
			updateActionBar();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// The result is ignored unless it names the pending permission and carries its request
		// code; a mismatched code leaves the request pending.
		if (pendingPermission == null) return;
		if (!Checks.containsValue(permissions, pendingPermission.permission)) return;
		if (pendingPermission.requestCode == requestCode) {
			// an interrupted request delivers empty results
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			pendingPermission.callback.onResult(granted);
			pendingPermission = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLogger.logInfo(logTag, "onResume");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		AppLogger.logDebug(logTag, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_RESTORED, true);
	}

	@Override
	public void onStart() {
		super.onStart();
		AppLogger.logInfo(logTag, "onStart");
		updateActionBar();
	}

	@Override
	public void onStop() {
		AppLogger.logInfo(logTag, "onStop");
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// True when the host has no data, the data was recycled, or its photo is missing.
		boolean requires = requiresPhotoData();
		AppLogger.logInfo(logTag, "onViewCreated: requiresPhotoData=%b", requires);

		if (requires) {
			requestInitialPhotoData();
		} else {
			// Posted, so it runs after onViewCreated returns, including after setupToolbar and
			// onViewReady.
			handler.post(() -> reloadPhotoData());
		}

		// Applies the subclass's default tint when the view is created; applyStatusBarTint changes
		// it later.
		StatusBarTinter.apply(getActivity(), ((ViewGroup)getActivity().getWindow().getDecorView()), isStatusBarTinted(), false);

		setupToolbar();
		onViewReady();
	}

	/**
	 * Does nothing unless the subclass opts in through isStatusBarTinted.
	 */
	public void applyStatusBarTint(boolean isOn) {
		if (isStatusBarTinted()) {
			StatusBarTinter.apply(getActivity(), ((ViewGroup)getActivity().getWindow().getDecorView()), isOn, false);
		}
	}

	public void requestPermission(PermissionCallback callback, String permission, int requestCode) {
		if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
			callback.onResult(true);
		} else {
			pendingPermission = new PermissionRequest(requestCode, callback, permission);
			requestPermissions(new String[] { permission }, requestCode);
		}
	}

	protected void recycleResources() {
		AppLogger.logDebug(logTag, "recycle");
	}

	public final void requestInitialPhotoData() {
		requestPhotoData(0);
	}

	public void requestPhotoData(int options) {
		AppLogger.logInfo(logTag, "requestPhotoData");
		showProgress();
		// Progress stays up until the holder calls back; the result goes through
		// onPhotoRequestFinished to onPhotoDataLoaded, which hides it.
		getDataHolder().requestPhoto(options, this.requiresLandscape(), photo -> onPhotoRequestFinished(photo));
	}

	protected boolean isStatusBarTinted() {
		return false;
	}

	protected boolean requiresPhotoData() {
		PhotoData photoData = getPhotoData();
		return photoData == null || photoData.isRecycled() || photoData.photo == null;
	}

	/**
	 * saves the landscape right away when SAF is available, otherwise requests the storage permission first
	 */
	protected void ensureStorageAccess(boolean overrideSaved) {
		// With SAF no runtime permission is needed; without it, WRITE_EXTERNAL_STORAGE must be
		// granted before saving.
		if(LandscapeStorage2.isSafAvailable()) {
			ensureStorageThenLoad(overrideSaved);
		} else {
			requestStoragePermission(overrideSaved);
		}
	}

	/**
	 * Back press for the step; true when the step consumed it.
	 */
	public boolean onBackPressed() {
		return false;
	}

	protected boolean canGoBack() {
		return !isShowingProgress();
	}

	protected void onViewReady() {
	}

	/**
	 * Called when the editor is left from this step by back.
	 */
	public void onNavigateAway() {
	}

	public boolean isPersistent() {
		return false;
	}

	public boolean isSkipAllowed() {
		return true;
	}

	/**
	 * save - saves the landscape first; the host finishes once it is saved (finishOnExit)
	 */
	public void finishWithResult(boolean save) {
		// Set before saving so that onPhotoDataReady, run from the saved callback, calls
		// finishEdit once the save is done.
		finishOnExit = true;
		if (save) {
			ensureStorageAccess(false);
		} else {
			getValdeRoActivity().finishEdit();
		}
	}

	public interface PermissionCallback {
		void onResult(boolean granted);
	}

	private class HideToastTask implements Runnable {
		private long shownAt;

		private HideToastTask(long shownAt) {
			this.shownAt = shownAt;
		}

		@Override
		public void run() {
			// Hides only when no newer hint has been shown and no hideToast has run since this
			// task was posted.
			if ((toastShownTime == this.shownAt) && (toastView != null)) {
				BaseEditorFragment.this.hideToast();
			}
		}
	}

	/**
	 * The state kept between requestPermission and onRequestPermissionsResult.
	 */
	private class PermissionRequest {
		private PermissionCallback callback;
		private final String permission;
		private int requestCode;

		public PermissionRequest(int requestCode, PermissionCallback callback, String permission) {
			this.callback = callback;
			this.requestCode = requestCode;
			this.permission = permission;
		}
	}
}
