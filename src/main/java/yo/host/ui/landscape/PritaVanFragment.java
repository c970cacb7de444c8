/*
 * Shows the landscape organizer as a vertical RecyclerView whose ConcatAdapter chains a
 * CategoryAdapter of category rows and a FooterAdapter, and most standard rows host their own
 * horizontal list fed by a CategoryItemsAdapter. createView builds the views and the
 * PritaVanViewModel, then subscribes to its signals and callbacks. From then on the view model
 * decides scrolling, dialogs, permission requests and navigation, and the fragment forwards
 * clicks, lifecycle steps, permission results and activity results back to it. listsByCategory
 * maps a category id to the inner list last bound to it, and thumbnail, item-state and
 * category-state updates are routed through that map. Each navigation code is also used as the
 * activity request code, so onActivityResult switches on the same numbers that handleActionResult
 * dispatches on.
 */
package yo.host.ui.landscape;

import app.actions.ActionModeMenuBuilder;
import actionmode.ItemSize;
import app.ads.NativeBannerController;
import app.android.BooleanUtils;
import app.android.BundleExtensions;
import app.android.BundleMapper;
import app.android.ContextExtensions;
import app.android.DimenUtils;
import app.android.DrawableUtils;
import app.android.DeviceUtils;
import app.android.IntentFactory;
import g5.PermissionHelper;
import app.util2.ArgsBundle;
import browser.UriOpener;
import camera.CameraIntents;
import storage.CameraPhotoUris;
import ui.landscape.holder.BannerViewHolder;
import ui.landscape.holder.CreateLandscapeCallback;
import ui.landscape.holder.CreateLandscapeViewHolder;
import cards.ItemActionsListener;
import cards.ItemListener;
import ui.landscape.holder.RandomLandscapeCallback;
import ui.landscape.holder.LandscapeItemViewHolder;
import ui.landscape.holder.RandomLandscapeViewHolder;
import cleanup.ThumbnailCleaner;
import app.activity.ActivityResultController;
import app.activity.BaseCardFragment;
import app.activity.MenuItem2;
import common.PurchaseFlow;
import app.activity.Screen;
import app.activity.StoragePermissionWizard;
import commonres.Anims;
import commonres.Colors;
import commonres.Dimens;
import app.widget3.Drawables;
import app.core.DebugFlags;
import app.core.Log2;
import screen.ScreenInfo;
import app.diffing.ListDiffCallback;
import app.dialog.DialogFactory;
import app.dialog.ItemPickerFragment;
import app.dialog.UnlockDialogBuilder;
import app.telemetry.CrashReporting;
import features.Features;
import i18n.Strings;
import icons.IconFilter;
import importer.ImportIntents;
import app.intent.IntentMapper;
import kotlin.Unit;
import app.debug.LandscapeShareTask;
import app.debug.SurpriseDialog;
import app.debug.SurpriseMenuAdapter;
import lists.ListSearch;
import params.LandscapeOrganizerParams;
import app.pritavan.ActionItem;
import app.pritavan.ActionModeState;
import app.pritavan.CategoryViewItem;
import app.pritavan.DiscoveryState;
import pritavan.LandscapeState;
import app.pritavan.CurrentLandscapeSectionState;
import app.pritavan.AddButtonsState;
import app.pritavan.ItemScrollState;
import app.pritavan.LandscapeActionItem;
import app.pritavan.LandscapeCategoryState;
import app.pritavan.LandscapeItem;
import app.pritavan.PritaVanViewModel;
import app.pritavan.UnlockDialogState;
import app.thumbnail2.LayoutIds;
import app.thumbnail2.ViewIds;
import app.cover.FooterAdapter;
import app.cover.LandscapeShareController;
import app.storage.Permission;
import app.storage.PermissionCallback;
import id.PermissionUiController;
import app.valdero.ValdeRoResult;
import app.result.ResultCodes;
import showcase.ShowcaseFactory;
import app.launcher.ValdeRoLauncher;
import app.thumbnail.BitmapThumbnailLoader;
import app.thumbnail.LandscapeThumbnailLoader;
import app.thumbnail.ViewThumbnailLoader;
import requests.NavigationRequest;
import yo.viewmodel.DialogListItem;
import uistate.DialogRequest;
import model.ErrorMessage;
import di.IntentHolder;
import model.LoadState;
import di.LoadStatus;
import uistate.PermissionRequest;
import uistate.ProgressState;
import app.image.Checks;
import util.DisplaySize;
import app.base2.DeviceProfile;
import v4.Logger;
import menu.ActionModeStateUiController;
import menu.BackClickListener;
import menu.BaseViewHolder;
import menu.BoundViewHolder;
import menu.ItemHolder;
import menu.MenuActionListener;
import menu.ModelViewHolder;
import menu.StripViewHolder;
import welcome.WelcomeHelper;
import yo.app.R;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.card.LandscapeCardDialogActivity;
import yo.host.ui.landscape.view.CategoryActionsView;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.saf.LandscapeSafRepository;
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem;
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi;
import yo.ui.view.ProgressView;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.ObjectEventListener;
import rs.lib.mp.pixi.Point2;
import rs.lib.mp.task.TaskEvent;
import views.ViewUtils;

/**
 * Hosts the landscape organizer screen: a vertical list of categories, each with its own
 * horizontal list of landscape items, plus a footer row. UI events are forwarded to
 * PritaVanViewModel, and the fragment renders the states the view model emits.
 */
public class PritaVanFragment extends BaseCardFragment {

  private static final String TAG = "PritaVanFragment";
  /**
   * Created in onCreate for the host activity; it receives every selection-mode ActionModeState,
   * and its callback sends menu actions and menu closing back to the view model until
   * onReadyDestroy clears it.
   */
  private ActionModeStateUiController actionBarHelper;
  /**
   * Custom title and icon view added to the toolbar in createView; the menu and icon methods look
   * up R.id.text and R.id.image in it and return early while it is null.
   */
  private View actionBarView = null;
  /**
   * Placeholder given to every landscape thumbnail holder; it is tinted once in createView, so
   * item holders must not be created before that.
   */
  private Drawable directoryIcon;
  /**
   * Shares the current landscape's cover when it is not stored inside the app; released in
   * onDestroyView.
   */
  private LandscapeShareController shareHelper;
  private ProgressView progressView;
  /**
   * Unlock dialog now on screen, if any; it is cleared on dismissal through updateDialogState and
   * on cancel through clearDialog.
   */
  private AlertDialog currentDialog;
  private Toolbar toolbar;
  private RecyclerView recyclerView;
  private CategoryAdapter adapter;
  /**
   * The category adapter is added before the footer, so a category's position in CategoryAdapter
   * equals its position in the whole RecyclerView; notifyItemAt and the bottom-space decoration
   * rely on this order.
   */
  private ConcatAdapter concatAdapter;
  private LinearLayoutManager layoutManager;
  /**
   * Package-private and set to null by onReadyDestroy; callbacks that can run after that point
   * check it for null first.
   */
  PritaVanViewModel viewModel;
  private View contentSection;
  private View rootView;
  /**
   * Set to true by scrollToItem and by the bind-time replay in CategoryViewHolder; once true,
   * later binds no longer replay scrollState.
   */
  private boolean skipScrollFlag;
  /**
   * Last scroll request from the view model, kept so that a category row bound after the request
   * can still scroll to its item.
   */
  private ItemScrollState scrollState;
  /**
   * Category id to the inner RecyclerView showing it. Entries are added when a CategoryViewHolder
   * binds and removed when a category's state reports it loaded; thumbnail, item and category
   * updates do nothing when the id is absent.
   */
  private final Map listsByCategory = new HashMap();
  /**
   * Size of the square landscape thumbnail, computed once when the view is created.
   */
  private int itemSize;
  /**
   * Loads the toolbar icon for the current landscape, square at itemSize and filtered by
   * IconFilter; each bitmap it delivers goes to updateActionBarIcon.
   */
  private BitmapThumbnailLoader iconLoader;
  /**
   * Loads item thumbnails into item image views; it is deactivated, disposed and set to null in
   * onDestroyView.
   */
  private ViewThumbnailLoader thumbnailLoader;
  /**
   * True from the moment the card activity is opened until the next onResume or hide, so onStop
   * and onStart leave the ads alone while the card is on top.
   */
  private boolean returnedFromCard;
  /**
   * Replaced each time a purchase flow or storage wizard starts; onActivityResult offers every
   * result to it before anything else.
   */
  private ActivityResultController activityResultHandler;
  private PermissionUiController permissionUiController;
  /**
   * Runs after a purchase flow when the welcome feature is on; its finish reports to the view
   * model and its progress flag toggles the spinner.
   */
  private final WelcomeHelper welcomeHelper = new WelcomeHelper();
  /**
   * Non-null while the showcase over the create card is displayed; it keeps a second showcase from
   * opening and is cleared when the showcase closes.
   */
  private showcase.ShowcaseView showcaseView;
  private NativeBannerController adsController;
  /**
   * Shared pool, so that the RecyclerViews of the categories could share item views.
   */
  private final RecyclerView.RecycledViewPool sharedViewPool = new RecyclerView.RecycledViewPool();
  /**
   * Views disabled by a click that opened another screen; onResume enables each of them again and
   * empties the list.
   */
  private List pendingEnableViews = new ArrayList();
  /**
   * Banner holders by adapter position, recorded each time one binds.
   */
  private SparseArray holdersByPosition = new SparseArray();
  /**
   * Dispatched with null before every navigation request is carried out.
   */
  public EventDispatcher onActionSignal = new EventDispatcher();
  /**
   * Dispatched with null at the start of every activity result, before any handler sees it.
   */
  public EventDispatcher onActivityResultSignal = new EventDispatcher();
  /** Dispatched with this fragment once it is attached; its host binds the organizer's view model then. */
  public EventDispatcher onAttached = new EventDispatcher();
  /** The attach event under the name the organizer's activity listens by. */
  public EventDispatcher fragmentSignal = onAttached;
  /** Dispatched with this fragment when it is detached from its host. */
  public EventDispatcher onDetached = new EventDispatcher();
  /** Dispatched when the showcase over the create card opens, as a native window over the app. */
  public EventDispatcher onShowcaseShown = new EventDispatcher();
  private PurchaseFlow purchaseFlow;
  /**
   * Output location of the camera capture now in progress. It survives recreation under
   * "extra_photo_file_uri" and is consumed when a result arrives for request code 2.
   */
  private Uri pendingPhotoUri;
  private Drawable arrowDrawable;
  /**
   * Created once by getItemListener and shared by all item holders of all inner lists.
   */
  private ItemListener itemListener;

  /**
   * Used for categories whose layoutType is not 0; they get a plain single-row horizontal list.
   */
  private final int viewTypeDefault = 1;

  /**
   * Category view when it is made of 2-rows grid of thumbnail item views
   */
  private final int viewTypeThumbnail = 2;

  /**
   * Used for stub categories; StripViewHolder builds placeholder rows at itemSize.
   */
  private final int viewTypeStrip = 4;

  /**
   * Random landscape category view
   */
  private final int viewTypeInfiniteLandscape = 5;

  /**
   * Used for the "banner" category, whose holder shows a native ad from adsController.
   */
  private final int viewTypeBanner = 6;

  /**
   * Create-landscape item view
   */
  private final int viewTypeCreateLandscape = 7;

  /**
   * Current landscape category view
   */
  private final int viewTypeCurrentLandscape = 8;

  /**
   * Reacts to discovery state changes by finding the "create_landscape" row. When the state is
   * visible, the row is placed itemSize pixels below the list's top; in every found case the row
   * is rebound so its holder reads the new state. A null state, a missing category list or a
   * missing row changes nothing.
   */
  private ObjectEventListener headerListener = new ObjectEventListener() {
    public void onCreateCardStateChanged(DiscoveryState state) {
      if (state == null) {
        return;
      }
      List list = (List) viewModel.getCategoryListState().getValue();
      if (list == null) {
        return;
      }
      int index = ListSearch.indexOf(list, new ListSearch.Predicate() {
        @Override
        protected boolean matches() {
          return "create_landscape".equals(((CategoryViewItem) item).id);
        }
      });
      if (index < 0) {
        return;
      }
      if (state.isVisible()) {
        layoutManager.scrollToPositionWithOffset(index, itemSize);
      }
      adapter.notifyItemChanged(index);
    }

    @Override
    public void onEvent(Object value) {
      onCreateCardStateChanged((DiscoveryState) value);
    }
  };

  /**
   * Actions of the category actions view
   */
  private final ItemActionsListener itemActionsListener = new ItemActionsListener() {

    @Override
    public void onAddClick() {
      viewModel.onAddClick();
    }

    @Override
    public void onEditClick() {
      viewModel.onRestoreUserItemsClick();
    }
  };

  /**
   * Clicks in the random category row go to the same view model entry point as clicks on ordinary
   * items.
   */
  private final RandomLandscapeCallback itemRequestListener = new RandomLandscapeCallback() {
    @Override
    public void onItemClick(int position, LandscapeItem item) {
      viewModel.onItemClick(position, item);
    }
  };

  /**
   * Callbacks of the create-landscape card: opening and hiding its showcase, and its create,
   * dismiss and gallery clicks.
   */
  private final CreateLandscapeCallback cardListener = new CreateLandscapeCallback() {
    // Returns null as the Unit that the showcase's Kotlin close callback expects; it also tells
    // the view model that discovery was dismissed and frees the slot for a new showcase.
    private Unit onShowcaseClosed() {
      if (viewModel != null) {
        viewModel.onDiscoveryDismissed();
      }
      showcaseView = null;
      return null;
    }

    @Override
    public void onStateEnabled(View view) {
      // Only one showcase at a time; onShowcaseShown fires before show so listeners can prepare
      // for the window placed over the app.
      if (showcaseView != null) {
        return;
      }
      showcaseView = ShowcaseFactory.create(requireActivity(), view, () -> onShowcaseClosed());
      onShowcaseShown.dispatch(null);
      showcaseView.show(requireActivity());
    }

    @Override
    public void onCreateClick() {
      viewModel.onDiscoveryClick();
    }

    @Override
    public void onStateDisabled() {
      if (showcaseView != null) {
        showcaseView.hide();
      }
    }

    @Override
    public LandscapeState currentState() {
      // The card treats discovery as active whenever the view model's discovery state holds any
      // value, visible or not.
      return new LandscapeState(viewModel.getDiscoveryState().getValue() != null);
    }

    @Override
    public void onItemClick() {
      viewModel.onDiscoveryDismissed();
    }

    @Override
    public void onGalleryClick() {
      viewModel.onPhotosClick();
    }
  };

  static {
    // Lets AppCompat inflate vector drawables referenced from resources; it runs once, when the
    // class is first loaded.
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Dispatched after super.onAttach, so listeners already see the fragment attached when they
    // bind to it.
    onAttached.dispatch(this);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    onDetached.dispatch(this);
  }

  public PritaVanFragment() {
    setLogTag("PritaVanFragment");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The host must be an AppCompatActivity; the cast fails for any other activity.
    actionBarHelper = new ActionModeStateUiController((AppCompatActivity) requireActivity());
    Bundle args = getArguments();
    // Arguments are read without a null check, so the fragment must be created with an arguments
    // bundle; when the key is missing, personalized ads default to on.
    boolean enablePersonalizedAds = args.getBoolean("enable_personalized_ads", true);

    this.adsController = new NativeBannerController(enablePersonalizedAds);
    adsController.setPlacement("landscapes");
    adsController.setTestMode(DebugFlags.isTestMode);

    shareHelper = new LandscapeShareController(requireActivity());
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.landscape_organizer_fragment_layout, container, false);

    AppCompatActivity activity = (AppCompatActivity) requireActivity();
    toolbar = rootView.findViewById(R.id.toolbar);
    toolbar.setNavigationOnClickListener(new BackClickListener(activity));
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_v);
    // container is used only for layout params, since attachToRoot is false; the view is added to
    // the toolbar just below.
    View actionBarView = this.actionBarView = getLayoutInflater().inflate(R.layout.landscape_organizer_actionbar, container, false);
    TextView titleView = actionBarView.findViewById(R.id.text);
    titleView.setText(Strings.get("Landscapes"));
    ImageView iconView = actionBarView.findViewById(R.id.image);
    // Invisible rather than gone, so the title keeps its position until a landscape icon is shown.
    ViewUtils.setVisibleOrInvisible(iconView, false);

    toolbar.addView(actionBarView);
    Button buttonCreate = rootView.findViewById(ViewIds.createButton);
    buttonCreate.setOnClickListener(v -> this.onCreateClicked(v));

    this.permissionUiController = new PermissionUiController(this);
    // 123 is the read-permission code. On denial, the retry dialog is offered when a rationale
    // can still be shown, otherwise the settings dialog is shown. An empty result array, such as a
    // cancelled request, is ignored.
    permissionUiController.register(123, new PermissionCallback() {
      @Override
      public void onResult(int[] grantResults) {
        if (grantResults.length == 0) return;
        // The request is rebuilt from the view model, and on a grant its own callback receives the
        // raw results.
        PermissionRequest request = viewModel.createStoragePermissionRequest();
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          request.callback.onResult(grantResults);
          return;
        }
        if (!PermissionHelper.shouldShowRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          // 18 becomes the request code of the settings screen, so its result returns through
          // onActivityResult under that code.
          showStorageAccessDialog(18);
        } else {
          showErrorDialog(request);
        }
      }
    });
    // Photo permission has no settings fallback: every denial shows the retry dialog.
    permissionUiController.register(124, new PermissionCallback() {
      @Override
      public void onResult(int[] grantResults) {
        if (grantResults.length == 0) return;
        PermissionRequest request = viewModel.createPhotoPermissionRequest();
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          request.callback.onResult(grantResults);
          return;
        }
        showErrorDialog(request);
      }
    });

    contentSection = rootView.findViewById(R.id.content_section);
    progressView = rootView.findViewById(R.id.progress_view);

    // One size, computed once here, drives thumbnail sizes, item widths, scroll offsets and the
    // visibility math in isFullyVisible.
    itemSize = ItemSize.INSTANCE.compute(requireActivity());

    iconLoader = new BitmapThumbnailLoader(requireContext());
    iconLoader.setTransformEnabled(true);

    iconLoader.setTransformation(new IconFilter());
    iconLoader.setThumbnailSize(new Point2(itemSize, itemSize));
    iconLoader.bitmapHolder.add(bitmap -> updateActionBarIcon((Bitmap) bitmap));
    thumbnailLoader = new ViewThumbnailLoader(requireActivity());
    thumbnailLoader.setThumbnailSize(new Point2(itemSize, itemSize));
    // addOnceListener reports only the first time the queue goes idle, telling the view model the
    // initial thumbnails are done.
    thumbnailLoader.getQueue().addOnceListener(() -> onThumbnailLoaderIdle());
    // Each ready thumbnail rebinds its one item in the inner list of its category.
    thumbnailLoader.getChangeSignal().addListener(e -> updateThumbnail((LandscapeThumbnailLoader.ThumbnailReadyEvent) e));

    RecyclerView recyclerView = this.recyclerView = rootView.findViewById(ViewIds.categoryList);
    // No item animator, so the frequent notifyItemChanged rebinds do not cross-fade the category
    // rows.
    recyclerView.setItemAnimator(null);
    int bottomSpace = DimenUtils.dpToPx(requireActivity(), 92);
    // Adds 92dp below the last adapter position only. That position is the footer, so with 10
    // categories plus the footer the count is 11 and position 10 gets the space; a view no longer
    // in the adapter reports -1 and gets none.
    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);

        int count = parent.getAdapter().getItemCount();
        if ((position == count -1)){
          outRect.bottom = bottomSpace;
        } else outRect.bottom = 0;
      }
    });

    LinearLayoutManager layoutManager = this.layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setNestedScrollingEnabled(true);
    // A tap during a fling stops the fling; returning false lets the same touch still reach the
    // children, so that tap can also click an item.
    recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {


      @Override
      public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        boolean actionDown = e.getAction() == MotionEvent.ACTION_DOWN;
        boolean scrolling = rv.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING;
        if (actionDown && scrolling ) {
          Logger.verbose(TAG, "stopScroll");
          rv.stopScroll();
        }
        return false;
      }

      @Override
      public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

      }

      @Override
      public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

      }
    });
    // Tells the view model only about transitions into dragging; lastState drops repeats of the
    // same state.
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

      private int lastState;

      @Override
      public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (lastState == newState) {
          return;
        }
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
          viewModel.onUserInteraction();
        }
        lastState = newState;
      }

    });

    // Scoped to this fragment, so a recreated view of the same fragment gets the same view model
    // back.
    viewModel = new ViewModelProvider(this, LandscapeViewModelFactory.Companion.create()).get(PritaVanViewModel.class);
    // Isolated stable ids and view types keep the category adapter's ids and type numbers from
    // clashing with the footer's.
    ConcatAdapter.Config config = new ConcatAdapter.Config.Builder()
        .setStableIdMode(ConcatAdapter.Config.StableIdMode.ISOLATED_STABLE_IDS).setIsolateViewTypes(true).build();
    ConcatAdapter concatAdapter = this.concatAdapter = new ConcatAdapter(config);
    recyclerView.setAdapter(concatAdapter);
    // Starts empty; refreshItems later copies the view model's category list into it.
    this.adapter = new CategoryAdapter(Collections.emptyList());
    adapter.setHasStableIds(true);
    concatAdapter.addAdapter(adapter);

    FooterAdapter footerAdapter = new FooterAdapter();
    footerAdapter.setRetryListener(() -> this.reloadCategories());
    footerAdapter.setHasStableIds(true);
    concatAdapter.addAdapter(footerAdapter);

    // Every subscription is made here, before onViewCreated hands params and saved state to the
    // view model.
    viewModel.getDiscoveryState().add(headerListener);
    viewModel.setOnProgressStateChanged(state -> handleProgress((ProgressState) state));
    viewModel.setOnCategoriesLoaded(() -> handleEmptyLoad());
    viewModel.title.addListener(value -> updateTitleText((String) value));
    viewModel.getSelectionMode().addListener(state -> dispatchSectionState((ActionModeState) state));
    viewModel.onItemStateChange.addListener(item -> {
      onItemStateChanged((LandscapeActionItem) item);
    });
    viewModel.setOnCategoryStateChanged((e) -> handleCategoryState((LandscapeCategoryState) e));
    viewModel.setOnShowPermissionDialog((value) -> onPermissionError((PermissionRequest) value));
    viewModel.setOnOpenActivity((value) -> onResultAction((NavigationRequest) value));
    viewModel.setOnShowToast(state -> showToastMessage((ErrorMessage) state));
    viewModel.setOnScrollToCategory(index -> handleIndexSelection((Integer) index));
    viewModel.setOnScrollToItem(state -> onScrollState((ItemScrollState) state));
    viewModel.setOnShowUnlockDialog(state -> onUnlockDialogState((UnlockDialogState) state));
    viewModel.setOnShowDeleteLandscapesDialog(state -> onDialogState((DialogRequest) state));
    viewModel.onPurchaseRequest = (screen -> onPurchaseRequest((Screen) screen));
    viewModel.onShowStorageWizard = (reason -> showStorageWizard((Screen) reason));
    viewModel.currentLandscapeState.addListener(state -> updateSectionMenu((CurrentLandscapeSectionState) state));
    viewModel.storageAccessRequest.addListener(index -> showStorageAccessDialog((Integer) index));
    viewModel.dialogState.addListener(state -> showFileDialog((DialogRequest) state));
    // The showcase load state drives the footer: progress, error with retry, or default.
    viewModel.setOnShowcaseStateChanged(state -> updateFooterState(footerAdapter, (LoadState) state));
    viewModel.addButtonsState.addListener(state -> handleDialogStateHolder((AddButtonsState) state));

    // Menu actions from selection mode go to onSelectionAction, and closing the menu cancels the
    // selection.
    actionBarHelper.setCallback(new MenuActionListener(){

      @Override
      public void onAction(int actionId) {
        viewModel.onSelectionAction(actionId);
      }

      @Override
      public void onMenuClosed() {
        viewModel.onCancelSelectionClick();
      }
    });

    directoryIcon = DrawableUtils.getTintedDrawable(getActivity(), Drawables.directoryIcon, 0xc1ffffff);
    arrowDrawable = DrawableUtils.getTintedDrawableFromColorRes(activity, R.drawable.ic_baseline_arrow_forward_24_v, Colors.arrowTint);

    // Free-license users with ads available get rewarded-video owners preloaded while the
    // organizer is open.
    if (YoModel.INSTANCE.getLicenseManager().isFree() && YoModel.isAdsAvailable()) {
      RewardedVideoWithFallbackViewModel.Companion.requestAdOwnersToLoad();
    }

    return rootView;
  }

  private void onThumbnailLoaderIdle() {
    viewModel.onThumbnailLoadingFinished();
  }

  /**
   * The event index is the item position inside its category's inner list. Thumbnails for
   * categories with no bound list are logged and dropped.
   */
  private void updateThumbnail(LandscapeThumbnailLoader.ThumbnailReadyEvent event) {
    int position = event.getIndex();
    LandscapeItem item = event.getViewItem();
    RecyclerView list = (RecyclerView) listsByCategory.get(item.getCategoryId());
    if (list == null) {
      Logger.infof(TAG, "onThumbnailReady: list NOT found for %s", item.getCategoryId());
      return;
    }
    RecyclerView.Adapter adapter = list.getAdapter();
    adapter.notifyItemChanged(position);
  }

  /**
   * items must be non-null; the chosen index goes straight to the view model.
   */
  private void showFileDialog(DialogRequest state) {
    DialogListItem[] items = state.items;
    Objects.requireNonNull(items);
    DialogFactory.INSTANCE.createChoiceDialog(requireActivity(), (DialogListItem[]) items, index -> onFileDialogItemSelected((Integer) index)).show();
  }

  /**
   * A null request is ignored. A visible request shows the unlock dialog, and a hidden one
   * dismisses the current dialog if present and forgets it.
   */
  private void updateDialogState(DialogRequest dialogState) {
    if (dialogState == null) return;
    if (dialogState.visible) {
      showDownloadDialog(dialogState);
    } else {
      Dialog dialog = currentDialog;
      if (dialog != null) dialog.dismiss();
      currentDialog = null;
    }
  }

  /**
   * Only visible requests are accepted; the picker fragment lives under the child fragment manager
   * with the tag "create_landscape_dialog".
   */
  private void showCreateLandscapeDialog(DialogRequest dialogState) {
    if (!dialogState.visible) throw new IllegalArgumentException("Not supported");
    ItemPickerFragment fragment = new ItemPickerFragment();
    fragment.show(getChildFragmentManager(), "create_landscape_dialog");
  }

  /**
   * The state must be non-null, and its inner dialog state must be visible, otherwise
   * showCreateLandscapeDialog throws.
   */
  private void handleDialogStateHolder(AddButtonsState dialogState) {
    Objects.requireNonNull(dialogState);
    showCreateLandscapeDialog(dialogState.dialogState);
  }

  @Override
  public boolean onBackPressed() {
    Logger.info(TAG, "doBackPressed");
    return viewModel.onBackPressed();
  }

  @Override
  public void onStart() {
    super.onStart();
    // When coming back from the card activity the banners are not refreshed, matching onStop,
    // which left the ads running.
    if (!returnedFromCard) {
      refreshBanners();
    }
  }

  @Override
  public void onStop() {
    if (!returnedFromCard) {
      disposeAds();
    }
    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Cleared first, so any later onStop pauses ads normally again.
    returnedFromCard = false;
    viewModel.onResume();
    for (int i = 0; i < pendingEnableViews.size(); i++) {
      ((View) pendingEnableViews.get(i)).setEnabled(true);
    }
    pendingEnableViews.clear();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
  }

  /**
   * Returns null as Unit for the Kotlin callback, after announcing the navigation through
   * onActionSignal.
   */
  private Unit onResultAction(NavigationRequest action) {
    onActionSignal.dispatch(null);
    handleActionResult(action);
    return null;
  }

  /**
   * Each code both picks the screen to open and serves as its request code. The view model is told
   * the request was handled after every code, including ones that fall to default and open
   * nothing.
   */
  private void handleActionResult(NavigationRequest action) {
    int id = action.code;
    switch (id) {
      case 2: {
        openPhotoPicker(action);
        break;
      }
      case 3: {
        openImport(id);
        break;
      }
      case 4: {
        openDocumentPicker(action);
        break;
      }
      case 6: {
        openLandscapeEditor(action);
        break;
      }
      case 7: {
        openPhotoEditor(action);
        break;
      }
      case 9: {
        openValdeRo(action);
        break;
      }
      case 10: {
        UriOpener.open(requireActivity(), Uri.parse(action.url));
        break;
      }
      case 11:
      case 12:
      case 13: {
        // Codes 11, 12 and 13 open the same image picker and differ only in the request code, so
        // onActivityResult and the view model can tell them apart.
        launchFileChooser(id);
        break;
      }
      case 16: {
        openCardActivity(action);
        break;
      }
      default:
        break;
    }
    viewModel.onOpenActivityDone(action);
  }

  private void launchFileChooser(int requestCode) {
    startActivityForResult(IntentFactory.createPickImageIntent(), requestCode);
  }

  private void openDocumentPicker(NavigationRequest action) {
    startActivityForResult(IntentFactory.openDocumentIntent(), action.code);
  }

  private void openImport(int requestCode) {
    startActivityForResult(ImportIntents.create(), requestCode);
  }

  private void onConfirmYesClick(DialogInterface dialog, int which) {
    viewModel.onDeleteSelectedClick();
  }

  /**
   * A request whose code already has a dialog pending is skipped. Only the first permission of the
   * request is examined: STORAGE is asked as WRITE_EXTERNAL_STORAGE, and any other value throws.
   */
  private void requestStoragePermission(PermissionRequest request) {
    if (permissionUiController.isRequestPending(request.requestCode)) {
      Logger.info(TAG, "showPermissionDialog: permission dialog already shown");
      return;
    }
    Permission[] permissions = request.permissions;
    Permission permission = permissions[0];
    if (permission == Permission.STORAGE) {
      permissionUiController.request(request.requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
      return;
    }
    throw new RuntimeException("Unsupported permission " + permission);
  }

  private Unit onPermissionError(PermissionRequest request) {
    requestStoragePermission(request);
    return null;
  }

  /**
   * Scrolls an inner list so the item is in view, and skips when the item is one of the first two
   * or already fits on screen. For category 0 with a two-row grid, the column is the item index
   * halved, so item 5 is column 2. With a first DisplaySize value of 1080, spacing 16 and itemSize
   * 200, five columns fit (1080 / 216), so index 4 is skipped and index 5 scrolls.
   */
  void scrollToItem(int categoryIndex, int itemIndex) {
    Logger.infof(TAG, "scrollToItem: %d -> %d", categoryIndex, itemIndex);
    if (getActivity() == null) return;
    boolean skip = !(itemIndex >= 2 && !isFullyVisible(itemIndex));
    if (categoryIndex == 0) {
      RecyclerView list = (RecyclerView) listsByCategory.get("native");
      if (list != null && list.getLayoutManager() instanceof GridLayoutManager) {
        int gridIndex = itemIndex / 2;
        skip = !(gridIndex >= 2 && !isFullyVisible(gridIndex));
      }
    }
    if (skip) {
      skipScrollFlag = true;
      Logger.info(TAG, "scrollToItem: scroll NOT needed");
      return;
    }
    // The index comes from the view model's list; the list must be loaded and the index in range,
    // so a -1 from a failed search throws here.
    CategoryViewItem category = (CategoryViewItem) ((List) viewModel.getCategoryListState().getValue()).get(categoryIndex);
    RecyclerView list = (RecyclerView) listsByCategory.get(category.id);
    if (list == null) {
      Logger.info(TAG, "scrollToItem: category NOT loaded yet");
      return;
    }
    Logger.infof(TAG, "scrollToItem: category=%s", list.getTag());
    // The last item scrolls plainly to the end; other items are placed half an item from the
    // start, for example 100 pixels when itemSize is 200.
    if (itemIndex == list.getAdapter().getItemCount() - 1) {
      list.scrollToPosition(itemIndex);
      return;
    }
    skipScrollFlag = true;
    LinearLayoutManager listLayoutManager = (LinearLayoutManager) list.getLayoutManager();
    listLayoutManager.scrollToPositionWithOffset(itemIndex, Math.round(itemSize / 2f));
  }

  /**
   * Builds the same toolbar as updateSectionMenu, but keeps at most three menu items and attaches
   * no click listeners of its own.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    menu.clear();

    AppCompatActivity activity = (AppCompatActivity) requireActivity();
    ActionBar actionBar = activity.getSupportActionBar();
    Objects.requireNonNull(actionBar);
    actionBar.setDisplayShowTitleEnabled(false);

    View v = actionBarView;
    if (v == null) {
      return;
    }
    TextView titleView = v.findViewById(R.id.text);
    ImageView iconView = v.findViewById(R.id.image);

    // Until restoreState is true the toolbar shows only the generic title and no menu.
    if (!(Boolean) viewModel.restoreState.getValue()) {
      titleView.setText(Strings.get("Landscapes"));
      return;
    }

    CurrentLandscapeSectionState section = (CurrentLandscapeSectionState) viewModel.currentLandscapeState.getValue();
    if (section == null) {
      titleView.setText(Strings.get("Landscapes"));
      ViewUtils.setVisibleOrGone(iconView, false);
      return;
    }

    ActionModeState menuState = section.getActionMode();
    // When no action mode is started, the menu stays empty and the title is not changed.
    if (!menuState.started) {
      return;
    }
    List items = menuState.actions.getItems();
    for (int i = 0; i < items.size(); i++) {
      if (menu.size() >= 3) break;
      ActionItem action = (ActionItem) items.get(i);
      if (action.getSelected()) {
        ActionModeMenuBuilder.INSTANCE.addMenuItem(activity, menu, menuState, action.getId());
      } else {
        ActionModeMenuBuilder.INSTANCE.addTintedMenuItem(activity, menu, menuState, action.getId());
      }
    }
    LandscapeItem item = section.getLandscape();
    if (item != null && item.getName() != null){
      titleView.setText(item.getName());
    } else titleView.setText(Strings.get("Landscape"));

    if (item != null) {
      ViewUtils.setVisibleOrInvisible(iconView, true);
      iconLoader.loadThumbnail(item);
    }

    ActionModeMenuBuilder.INSTANCE.enableOptionalIcons(menu);
    tintToolbarChildren();
  }

  /**
   * Reports shown items only while the fragment is visible, so hidden or background binds do not
   * count as shown.
   */
  private ItemListener getItemListener() {
    if (itemListener == null) {
      itemListener = new ItemListener() {
        @Override
        public void setItem(LandscapeItem requestedItem) {
          if (!isVisible()) return;
          viewModel.onItemShown(requestedItem);
        }

        @Override
        public void loadPhoto(int position, LandscapeItem item, ImageView view) {
          thumbnailLoader.loadIntoView(position, item, view);
        }

        @Override
        public void onItemClick(int position, LandscapeItem item) {
          viewModel.onItemClick(position, item);
        }

        @Override
        public boolean onItemLongClick(int index, LandscapeItem item) {
          return viewModel.onItemLongClick(index, item);
        }
      };
    }
    return itemListener;
  }

  /**
   * The button opens the app's system settings with the given request code, so the return from
   * settings arrives in onActivityResult under that code.
   */
  private void showStorageAccessDialog(Integer requestCode) {
    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
    builder.setMessage(Strings.get("YoWindow needs an access to the Storage to restore the landscapes.") + " " + Strings.get("Enable Storage access in YoWindow system settings."));
    builder.setPositiveButton(Strings.format("Open {0}", Strings.getAppName()), (dialog, which) -> {
      onStorageAccessGranted(requestCode, dialog, which);
    });
    builder.create().show();
  }

  private void onCreateClicked(View v) {
    viewModel.onAddClick();
  }

  /**
   * Only the close transition is replaced: a 10 ms exit animation that pauses the ads when it
   * ends. Other transitions keep whatever super returns, which may be null.
   */
  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
    boolean isPoppingOff = transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE;
    if (isPoppingOff) {
      animation = AnimationUtils.loadAnimation(getActivity(), Anims.exitAnimation);
      animation.setDuration(10);
      animation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          disposeAds();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
    }

    return animation;
  }

  /**
   * No-op handlers; AlertDialog buttons dismiss the dialog on their own, so nothing more is
   * needed.
   */
  private static void onDialogCancelled(DialogInterface dialog) {
  }

  private static void onCancelClick(DialogInterface dialog, int witch){

  }

  private static void ignoreDialogClick(DialogInterface di, int which) {
  }

  private static void onNoClick(DialogInterface dialog, int which) {
  }

  /**
   * Retry asks again through the same pending-check path, so a request already on screen is not
   * duplicated.
   */
  private void onRetryClicked(PermissionRequest permission, DialogInterface dialog, int which) {
    requestStoragePermission(permission);
  }

  /**
   * The message is the request's own text key, translated; Cancel only closes the dialog, and
   * Retry asks again.
   */
  private void showErrorDialog(PermissionRequest permission) {
    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
    String title = Strings.get(Strings.get("Landscapes"));
    String message = Strings.get(permission.message);
    builder.setMessage(message).setCancelable(true).setTitle(title).setNegativeButton(Strings.get("Cancel"), (dialog, which) -> {
     onCancelClick(dialog, which);
    }).setPositiveButton(Strings.get("Retry"), (dialog, which) -> {
      onRetryClicked(permission, dialog, which);
    });

    builder.create().show();
  }

  /**
   * The view model writes its state into an ArgsBundle, which is flattened into the outgoing
   * bundle; the pending camera uri is stored only while a capture is in progress.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    ArgsBundle args = new ArgsBundle();
    viewModel.onSaveInstanceState(args);
    outState.putAll(BundleMapper.toBundle(args.toMap()));
    Uri importPhotoUri = pendingPhotoUri;
    if (importPhotoUri != null) {
      outState.putParcelable("extra_photo_file_uri", importPhotoUri);
    }
  }

  /**
   * Insets are handled only where supportsFeature allows. The view model receives params from the
   * arguments plus saved state only when the fragment is recreated, and the menu is rebuilt
   * afterwards.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    if (ContextExtensions.supportsFeature(requireContext())) {
      ViewCompat.setOnApplyWindowInsetsListener(view, this::applyWindowInsets);
    }

    welcomeHelper.onFinish = () -> onFirstRun();
    welcomeHelper.onProgress = e -> showProgressFromFlag((Boolean) e);

    ArgsBundle args = new ArgsBundle(BundleExtensions.toMap(requireArguments()));
    LandscapeOrganizerParams options = PritaVanViewModel.IntPair.createParams(args);
    ArgsBundle savedState = (savedInstanceState == null) ? null : new ArgsBundle(BundleExtensions.toMap(savedInstanceState));
    // "Browse..." is offered where some app answers the document picker that it opens.
    viewModel.isBrowseEnabled = DeviceUtils.isIntentResolvable(requireContext(), IntentFactory.openDocumentIntent());
    viewModel.onViewCreated(options, savedState);
    if (savedInstanceState != null) {
      // Restores the camera uri so a capture result that arrives after recreation can still be
      // matched to it.
      if (savedInstanceState.containsKey("extra_photo_file_uri")) {
        pendingPhotoUri = (Uri) savedInstanceState.getParcelable("extra_photo_file_uri");
      }
    }
    invalidateMenu();
  }

  /**
   * Opens app settings; the returning result reaches onActivityResult with this request code.
   */
  private void onStorageAccessGranted(Integer requestCode, DialogInterface dialog, int witch) {
    startActivityForResult(PermissionHelper.createAppSettingsIntent(requireActivity()), requestCode.intValue());
  }

  /**
   * Used by the share helper: each loading flag becomes a progress state with that visibility.
   */
  private Unit onLoadingFlag(Boolean flag) {
    showProgress(new ProgressState(flag.booleanValue()));
    return null;
  }

  private void showFeatureMissingDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
    builder.setTitle(Strings.get("Error"));
    builder.setMessage(Strings.get("Feature is missing"));
    builder.setPositiveButton(android.R.string.ok, (dialog, witch) -> ignoreDialogClick(dialog, witch));
    builder.show();
  }

  /**
   * Returns null as Unit; a visible state shows the spinner, and any other hides it.
   */
  private Unit handleProgress(ProgressState progress) {
    if (progress.visible) {
      showProgress(progress);
      return null;
    }
    hideProgress();
    return null;
  }

  /**
   * Each call adds one more once-listener for cancel; hideProgress removes them all. Cancel goes
   * to the view model as an import cancel.
   */
  private void showProgress(ProgressState progress) {
    progressView.cancelEvent.addOnceListener(() -> handleCancel());
    ViewUtils.setVisibleOrGone(progressView, progress.visible);
    String spinnerMessage = Strings.get("Please wait...");
    // Falls back to the generic wait text when the state carries no text or an empty one.
    if (!TextUtils.isEmpty(progress.text)) {
      spinnerMessage = progress.text.toString();
    }
    progressView.setText(spinnerMessage);
    progressView.setCancelable(progress.cancelable);
  }

  private void hideProgress() {
    progressView.setVisibility(View.GONE);
    progressView.cancelEvent.removeAll();
  }

  private void reloadCategories() {
    viewModel.onRetryShowcaseLoad();
  }

  private Unit handleEmptyLoad() {
    refreshContent();
    return null;
  }

  /**
   * Copies the latest category list and rebinds every row.
   */
  private void refreshContent() {
    adapter.refreshItems();
    adapter.notifyDataSetChanged();
  }

  /**
   * The request is stored first so later binds can replay it. Immediate requests run now; others
   * are posted to the list's message queue and run after the current work.
   */
  private void onScrollStateInternal(ItemScrollState state) {
    Logger.infof(TAG, "onItemScrollStateChanged: state=%s", state);
    scrollState = state;
    Runnable runnable = () -> scrollToSelectedCategory(state);
    if (state.immediate) {
      runnable.run();
    } else {
      recyclerView.post(runnable);
    }
  }

  /**
   * The category index may be -1 if no category matches; scrollToCategory then goes to the top,
   * while scrollToItem needs a real index.
   */
  private void scrollToSelectedCategory(ItemScrollState state) {
    if (getActivity() == null) {
      Logger.info(TAG, "onItemScrollStateChanged: skipping cause activity is null!");
      return;
    }
    int categoryIndex = ListSearch.indexOf((List) viewModel.getCategoryListState().getValue(), new ItemIdMatcher(this, state));
    if (state.scrollToCategory) {
      scrollToCategory(categoryIndex, state.centered);
    }
    scrollToItem(categoryIndex, state.itemIndex);
  }

  private void scrollToCategoryState(int categoryIndex, LandscapeCategoryState event) {
    scrollToItem(categoryIndex, event.index);
  }

  /**
   * Compares the position with how many item columns fit on screen. With a first DisplaySize value
   * of 1080, spacing 16 and itemSize 200, five fit, so positions 0 through 4 count as fully
   * visible.
   */
  private boolean isFullyVisible(int categoryIndex) {
    return categoryIndex + 1 <= DisplaySize.get(requireActivity())[0] / (getResources().getDimensionPixelSize(Dimens.categorySpacing) + Math.round(itemSize));
  }

  private void updateTitleText(String titleText) {
    setActivityTitle(titleText);
  }

  /**
   * The share task produces the intent; it is started under the navigation's own request code, and
   * nothing opens if the task yields no intent.
   */
  private void onLandscapeEditorResult(LandscapeShareTask task, NavigationRequest state, TaskEvent event) {
    Intent intent = task.getShareIntent();
    if (intent != null) {
      startActivityForResult(intent, state.code);
    }
  }

  /**
   * The view model is told first, then the toolbar is released, the thumbnail loader stopped and
   * the view-bound signal listeners removed; super runs last, while the views still exist for
   * these steps.
   */
  @Override
  public void onDestroyView() {
    viewModel.onViewDestroyed();
    ((AppCompatActivity) requireActivity()).setSupportActionBar(null);
    LandscapeThumbnailLoader loader = thumbnailLoader;
    if (loader != null) {
      loader.setActive(false);
      thumbnailLoader.dispose(false);
      thumbnailLoader = null;
    }
    pendingEnableViews.clear();

    viewModel.onItemStateChange.removeAll();
    viewModel.getSelectionMode().removeAll();
    viewModel.currentLandscapeState.removeAll();
    viewModel.addButtonsState.removeAll();
    viewModel.dialogState.removeAll();
    viewModel.title.removeAll();
    shareHelper.release();
    adsController.dispose();
    welcomeHelper.dispose();
    super.onDestroyView();
  }

  /**
   * Hiding resets returnedFromCard and tells the view model. Showing again rebuilds the menu and
   * refreshes the banners before the view model is told.
   */
  @Override
  public void onHiddenChanged(boolean hidden) {
    Logger.infof(TAG, "onHiddenChanged: %s", hidden);
    PritaVanViewModel model = viewModel;
    if (model == null) return;
    if (hidden) {
      returnedFromCard = false;
      model.onHideFragment();
    } else {
      invalidateMenu();
      refreshBanners();
      viewModel.onShowFragment();
    }
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    viewModel.onConfigurationChanged();
  }

  /**
   * Results for codes that are neither pending nor registered are reported as errors and dropped;
   * every other result goes to the permission controller.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    PermissionUiController uiController = permissionUiController;
    if (uiController == null) return;
    if (!uiController.isRequestPending(requestCode) && !permissionUiController.isRegistered(requestCode)) {
      String msg = "Unexpetcted permission result for RC=" + requestCode;
      Checks.check(permissionUiController.isRequestPending(requestCode), msg);
      CrashReporting.Companion.logError(new Exception(msg));
      return;
    }
    permissionUiController.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * A running purchase or wizard flow gets the result first and can consume it. Otherwise the view
   * model receives every result, cancelled ones included, and the fragment's own handling below
   * runs only for results that were not cancelled.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    onActivityResultSignal.dispatch(null);
    ActivityResultController resultController = activityResultHandler;
    boolean result = resultController != null && resultController.onActivityResult(requestCode, resultCode, data, null);
    if (result) return;

    IntentHolder intentHolder = new IntentHolder(requestCode, ResultCodes.fromCode(resultCode));
    IntentMapper.Companion.applyIntent(intentHolder, data);
    viewModel.onActivityResult(intentHolder);

    // Back clicked or canceled
    if (resultCode == Activity.RESULT_CANCELED) return;

    switch (requestCode) {
      // The camera result carries no uri; the one saved before launch is used once and cleared,
      // and nothing happens if none was saved.
      case 2: {
        Uri uri = pendingPhotoUri;
        if (uri == null) return;
        viewModel.onCameraPhotoTaken(uri.toString());
        pendingPhotoUri = null;
        break;
      }
      // Codes 7 and 9 both come back from the sky eraser and share one result path.
      case 7:
      case 9: {
        ValdeRoResult erasedSky = ValdeRoLauncher.result(data);
        viewModel.onEraserResult(requestCode, erasedSky);
        break;
      }
      // The card result's data and extras are read directly, so the card activity must return an
      // intent; the uri, if any, and the extras are packed into the holder.
      case 16: {
        IntentHolder holder = new IntentHolder(requestCode, ResultCodes.fromCode(resultCode));
        Uri uri = data.getData();
        if (uri != null) holder.data = data.getData().toString();
        ArgsBundle argsBundle = new ArgsBundle(BundleExtensions.toMap(data.getExtras()));
        holder.setArgs(argsBundle);
        viewModel.onLandscapeCardResult(holder);
        break;
      }
      default:
        break;
    }
  }

  private Unit handleCategoryState(LandscapeCategoryState event) {
    updateCategory(event);
    return null;
  }

  /**
   * Three cases. A loading category rebinds its row and scrolls when an item is preselected; a
   * loaded category refreshes the whole list and drops its list mapping; any other state swaps the
   * category into its inner adapter and scrolls to the selected item, if there is one.
   */
  private void updateCategory(LandscapeCategoryState event) {
    if (event.loading) {
      Logger.infof(TAG, "onCategoryStateChanged: updating %s category view", event.categoryId);
      int index = adapter.indexOfCategory(event.categoryId);
      adapter.refreshItems();
      adapter.notifyItemChanged(index);
      // scroll only if category has pre-selected item
      if (event.index != -1) {
        // Posted so the row is rebound and laid out before the scroll runs.
        recyclerView.post(() -> scrollToCategoryState(index, event));
      }
      return;
    }
    if (event.loaded) {
      Logger.infof(TAG, "onCategoryStateChanged: removing category %s", event.categoryId);
      adapter.refreshItems();
      adapter.notifyDataSetChanged();
      listsByCategory.remove(event.categoryId);
      return;
    }
    // A category with no bound inner list has nothing to update; it will pick up the new items
    // when it binds.
    RecyclerView list = (RecyclerView) listsByCategory.get(event.categoryId);
    if (list == null) return;
    RecyclerView.Adapter listAdapter = list.getAdapter();
    Objects.requireNonNull(listAdapter);
    CategoryItemsAdapter itemsAdapter = (CategoryItemsAdapter) listAdapter;
    List newCategories = (List) viewModel.getCategoryListState().getValue();
    if (newCategories == null) {
      Logger.error(TAG, "onCategoryStateChanged: categories NOT loaded");
      CrashReporting.reportMessage("categories NOT loaded");
      return;
    }
    int categoryIndex = ListSearch.indexOf(newCategories, new ListSearch.Predicate() {
      @Override
      protected boolean matches() {
        return ((CategoryViewItem) item).id.equals(event.categoryId);
      }
    });
    CategoryViewItem c = categoryIndex < 0 ? null : (CategoryViewItem) newCategories.get(categoryIndex);
    if (c == null) {
      Logger.error(TAG, "onCategoryStateChanged: category NOT found");
      CrashReporting.reportMessage("category NOT found");
      return;
    }
    itemsAdapter.replaceCategory(c);
    int index = ListSearch.indexOf(c.items, new ListSearch.Predicate() {
      @Override
      protected boolean matches() {
        return ((LandscapeItem) item).isSelected();
      }
    });
    if (index != -1) {
      scrollToItem(categoryIndex, index);
    }
  }

  /**
   * Rebuilds the toolbar from the current landscape section: generic title before restore or with
   * no section, otherwise the landscape's name, icon and action items. Each item's click goes to
   * handleMenuItem.
   */
  private void updateSectionMenu(CurrentLandscapeSectionState state) {
    Logger.infof(TAG, "onCurrentLandscapeSectionStatChange: %s", state);
    Menu menu = toolbar.getMenu();
    menu.clear();

    AppCompatActivity activity = (AppCompatActivity) requireActivity();
    View v = actionBarView;
    if (v == null) {
      return;
    }
    TextView titleView = v.findViewById(R.id.text);
    ImageView iconView = v.findViewById(R.id.image);

    // Until restoreState is true, only the generic title is shown and the menu stays empty.
    if (!(Boolean) viewModel.restoreState.getValue()) {
      titleView.setText(Strings.get("Landscapes"));
      return;
    }

    if (state == null) {
      titleView.setText(Strings.get("Landscapes"));
      ViewUtils.setVisibleOrGone(iconView, false);
      return;
    }

    ActionModeState menuState = state.getActionMode();
    if (!menuState.started) {
      return;
    }
    List items = menuState.actions.getItems();
    for (int i = 0; i < items.size(); i++) {
      ActionItem action = (ActionItem) items.get(i);
      MenuItem menuItem = null;
      if (action.getSelected()) {
        menuItem = ActionModeMenuBuilder.INSTANCE.addMenuItem(activity, menu, menuState, action.getId());
      } else {
        menuItem = ActionModeMenuBuilder.INSTANCE.addTintedMenuItem(activity, menu, menuState, action.getId());
      }
      menuItem.setOnMenuItemClickListener(item -> handleMenuItem(item));
    }
    LandscapeItem item = state.getLandscape();
    if (item != null && item.getName() != null){
      titleView.setText(item.getName());
    } else titleView.setText(Strings.get("Landscape"));

    if (item != null) {
      ViewUtils.setVisibleOrInvisible(iconView, true);
      iconLoader.loadThumbnail(item);
    }

    ActionModeMenuBuilder.INSTANCE.enableOptionalIcons(menu);
    tintToolbarChildren();
  }

  private void dispatchSectionState(ActionModeState actionMode) {
    actionBarHelper.onActionModeStateChanged(actionMode);
  }

  /**
   * Places a category row near the bottom of the content area, or at its middle when the second
   * argument is true. The row height is estimated as 50dp plus itemSize until the row is laid out;
   * then its real height plus spacing is used. With content 1600, a row of 300 and spacing 16, the
   * offset is 1284.
   */
  private void scrollToCategory(int position, boolean smooth) {
    Logger.infof(TAG, "scrollToCategory: %d", position);
    FragmentActivity activity = getActivity();
    Checks.checkNotNull(activity, "Activity is null");
    if (activity == null) {
      CrashReporting.Companion.logError(new IllegalStateException("Activity is null"));
      return;
    }
    // Zero or a negative index, including -1 from a failed search, scrolls to the top.
    if (position <= 0) {
      recyclerView.scrollToPosition(0);
      return;
    }
    int iconSize = DimenUtils.dpToPx(activity, 50);
    int height = iconSize + itemSize;
    View itemView = recyclerView.getLayoutManager().findViewByPosition(position);
    if (itemView != null && itemView.getHeight() > 0) {
      int itemHeight = itemView.getHeight();
      height = itemHeight + getResources().getDimensionPixelSize(Dimens.categorySpacing);
    }

    int spaceForMainCategory = contentSection.getHeight() - height;
    if (smooth) {
      spaceForMainCategory = contentSection.getHeight() / 2;
    }
    layoutManager.scrollToPositionWithOffset(position, spaceForMainCategory);
  }

  private Unit handleIndexSelection(@NonNull Integer index) {
    scrollToCategory(index, false);
    return null;
  }

  /**
   * A new result controller and flow for each purchase; onActivityResult offers results to the
   * controller while it is the current one.
   */
  private void startPurchase(Screen screen) {
    activityResultHandler = new ActivityResultController(15);
    purchaseFlow = new PurchaseFlow(this, activityResultHandler);
    purchaseFlow.onFinish.addOnceListener(result -> onPurchaseResult((PurchaseFlow.Result) result));
    purchaseFlow.start(screen);
  }

  /**
   * Only Result.OK counts as purchased.
   */
  private void onPurchaseResult(PurchaseFlow.Result result) {
    updatePurchaseFlag(result == PurchaseFlow.Result.OK);
  }

  private Unit onPurchaseRequest(Screen screen) {
    startPurchase(screen);
    return null;
  }

  private Unit showStorageWizard(Screen reason) {
    // As with a purchase, the wizard's folder pick comes back through activityResultHandler.
    activityResultHandler = new ActivityResultController();
    StoragePermissionWizard wizard = new StoragePermissionWizard(this, activityResultHandler);
    wizard.resultEvent.addOnceListener(result -> viewModel.onStorageWizardFinish(result == StoragePermissionWizard.StorageResult.OK));
    wizard.start(reason);
    return null;
  }

  /**
   * Pauses rather than disposes; full disposal happens in onDestroyView.
   */
  private void disposeAds() {
    adsController.pause();
  }

  private void showDownloadDialog(DialogRequest state) {
    UnlockDialogBuilder dialogBuilder = new UnlockDialogBuilder(requireActivity());
    dialogBuilder.cancelEvent.addOnceListener(() -> clearDialog());
    // The cast assumes visible requests reaching this method are UnlockDialogState, which holds
    // when they come through onUnlockDialogState.
    currentDialog = dialogBuilder.buildDialog(((UnlockDialogState) state).landscapeId);
    currentDialog.show();
  }

  private void clearDialog() {
    currentDialog = null;
  }

  /**
   * Holds its own copy of the view model's category list, replaced only by refreshItems, so the
   * list it reports stays stable between notifications. scrollStates keeps each inner list's
   * scroll position by category id across recycling.
   */
  private class CategoryAdapter extends RecyclerView.Adapter {
    private final Map scrollStates = new HashMap();
    private List categories;
    /**
     * Inflated once and reused by every CreateLandscapeViewHolder this adapter creates.
     */
    private View createView;

    public CategoryAdapter(List categories) {
      this.categories = categories;
    }

    public int indexOfCategory(String categoryId) {
      return ListSearch.indexOf(categories, new ListSearch.Predicate() {
        @Override
        protected boolean matches() {
          return ((CategoryViewItem) item).id.equals(categoryId);
        }
      });
    }

    @Override
    public int getItemCount() {
      return categories.size();
    }

    @Override
    public long getItemId(int position) {
      // Stable ids come from each category's id hash, so rows keep their identity when the list is
      // refreshed.
      return ((CategoryViewItem) categories.get(position)).getIdHash();
    }

    /**
     * Stub rows are checked first, then the special ids, then layoutType: 0 gives the two-row
     * grid, anything else the single-row list.
     */
    @Override
    public int getItemViewType(int position) {
      CategoryViewItem category = (CategoryViewItem) categories.get(position);
      if (category.stub) {
        return viewTypeStrip;
      } else if (category.id.equals("current")) {
        return viewTypeCurrentLandscape;
      } else if (category.id.equals("create_landscape")) {
        return viewTypeCreateLandscape;
      } else if (category.id.equals("random")) {
        return viewTypeInfiniteLandscape;
      } else if (category.id.equals("banner")) {
        return viewTypeBanner;
      }
      return category.layoutType == 0 ? viewTypeThumbnail : viewTypeDefault;
    }


    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      if (viewType == viewTypeStrip) {
        View view = inflater.inflate(LayoutIds.stripCategoryItem, parent, false);
        return new StripViewHolder(view, itemSize);

      } else if (viewType == viewTypeCreateLandscape) {
        if (createView == null) {
          createView = inflater.inflate(LayoutIds.createLandscapeItem, parent, false);
        }
        CreateLandscapeViewHolder holder = new CreateLandscapeViewHolder(createView, cardListener);
        holder.setHostRef(new WeakReference<>(holder));

        return holder;
      } else if (viewType == viewTypeInfiniteLandscape) {
        View view2 = inflater.inflate(LayoutIds.randomCategoryItem, parent, false);
        return new RandomLandscapeViewHolder(view2, itemRequestListener);

      } else if (viewType == viewTypeBanner) {
        View view2 = inflater.inflate(R.layout.banner_category_view_item, parent, false);
        return new BannerViewHolder(view2, adsController);

      } else {
        View view2 = inflater.inflate(R.layout.landscape_category_view_item, parent, false);
        return new CategoryViewHolder(view2, viewType);
      }


    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      bindItem((BaseViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder viewHolder) {
      recycleItem((BaseViewHolder) viewHolder);
    }

    /**
     * Banner holders drop their ad. Category rows save their inner layout manager state under the
     * id they were showing, so scrolling back restores the position.
     */
    public void recycleItem(BaseViewHolder holder) {
      if (holder instanceof BannerViewHolder) {
        ((BannerViewHolder) holder).clearBanner();
      } else if (holder instanceof CategoryViewHolder) {
        CategoryViewHolder holder2 = (CategoryViewHolder) holder;
        RecyclerView.LayoutManager layoutManager = holder2.list.getLayoutManager();
        Objects.requireNonNull(layoutManager);
        Parcelable state = layoutManager.onSaveInstanceState();
        scrollStates.put((String) holder2.getTagValue(), state);
      }
      super.onViewRecycled(holder);
    }

    /**
     * Banner positions are recorded. Holders reporting view type 0 are not bound. The create card
     * binds on its own. Category rows get their saved inner scroll restored before their items are
     * bound.
     */
    public void bindItem(BaseViewHolder holder, int position) {
      if (holder instanceof BannerViewHolder) {
        holdersByPosition.put(position, (BannerViewHolder) holder);
      }
      int type = holder.getViewType();
      if (type == 0) return;
      if (holder instanceof CreateLandscapeViewHolder) {
        ((CreateLandscapeViewHolder) holder).bind();
        return;
      }
      if (holder instanceof CategoryViewHolder) {
        CategoryViewHolder holder2 = (CategoryViewHolder) holder;
        String id = ((CategoryViewItem) categories.get(position)).id;
        if (scrollStates.containsKey(id)) {
          RecyclerView.LayoutManager layoutManager = holder2.list.getLayoutManager();
          Objects.requireNonNull(layoutManager);
          layoutManager.onRestoreInstanceState((Parcelable) scrollStates.get(id));
        }
      }
      if (holder instanceof ItemHolder) {
        ((ItemHolder) holder).bindItem(position, (CategoryViewItem) categories.get(position));
      }
    }

    /**
     * Copies the view model list so later changes to it do not reach the adapter until it is
     * notified; a missing view model is reported and leaves the current list in place.
     */
    public void refreshItems() {
      if (viewModel == null) {
        CrashReporting.report(new IllegalStateException("View model destroyed already"));
        return;
      }
      List newList = (List) viewModel.getCategoryListState().getValue();
      List cloned = new ArrayList<>(newList.size());
      cloned.addAll(newList);
      Logger.infof("PritaVan::CategoryAdapter", "updateItems: categories before %d, after %d", categories.size(), newList.size());
      categories = cloned;
    }

  }

  private interface BannerPositionCallback {
    void onBanner(Object position);
  }

  /**
   * Row for a standard category: header with title, more arrow, new badge, actions and link, above
   * a horizontal or two-row list that shares the fragment's view pool.
   */
  private class CategoryViewHolder extends ItemHolder {

    private int orientation;
    private final TextView title;

    private final TextView link;
    private final ImageView newIcon;
    private final CategoryActionsView actions;
    private final RecyclerView list;
    private final int viewType;
    private final ImageView more;
    private final View headerSection;

    public CategoryViewHolder(View view, int type) {
      super(view);

      // Remembers the orientation at creation, so bindItem can tell when the row is rebound after
      // a rotation.
      orientation = view.getContext().getResources().getConfiguration().orientation;
      link = view.findViewById(R.id.link);
      more = view.findViewById(R.id.more);
      more.setImageDrawable(arrowDrawable);
      newIcon = view.findViewById(R.id.iv_new);
      viewType = type;
      headerSection = view.findViewById(R.id.header_section);
      title = view.findViewById(R.id.title);
      actions = view.findViewById(R.id.actions_container);
      list = view.findViewById(R.id.list);

      // At the first and last item, left and right focus stays put instead of leaving the row; up
      // and down return null so the vertical list chooses the next row.
      RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false) {
        @Override
        public View onInterceptFocusSearch(View focused, int direction) {

          int pos = getPosition(focused);
          if (pos == (getItemCount() - 1) && direction == View.FOCUS_RIGHT) return focused;
          if (pos == 0 && direction == View.FOCUS_LEFT) return focused;

          return (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) ? null : super.onInterceptFocusSearch(focused, direction);

        }
      };
      // 2 matches viewTypeThumbnail, the two-row grid used for categories with layoutType 0.
      if (viewType == 2) {
        layoutManager = new YoGridLayoutManager(view.getContext(), 2, RecyclerView.HORIZONTAL, false);
      }
      list.setLayoutManager(layoutManager);
      list.setRecycledViewPool(sharedViewPool);
      list.addOnScrollListener(new RecyclerView.OnScrollListener() {
        private int lastState;

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
          super.onScrollStateChanged(recyclerView, newState);
          RecyclerView categoryList = PritaVanFragment.this.recyclerView;
          // The vertical list is frozen while an inner list scrolls and unfrozen when it goes
          // idle, except while the vertical list is computing layout.
          if (!categoryList.isComputingLayout()) {
            categoryList.setLayoutFrozen(newState != RecyclerView.SCROLL_STATE_IDLE);
          }
          if (lastState == newState) {
            return;
          }
          if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            viewModel.onListScrolled();
          }
          lastState = newState;
        }

      });
    }

    private void onLandscapeClick(CategoryViewItem category, View view) {
      viewModel.onMoreClick(category);
    }

    /**
     * Remembers the edit view so onResume enables it again after the screen opened by the click
     * closes.
     */
    private Unit onCreateClickedInner() {
      pendingEnableViews.add(actions.getEdit());
      return null;
    }

    private void onEditClicked(View v) {
      viewModel.onTutorialClick();
    }

    @Override
    public void bindItem(int position, final CategoryViewItem category) {
      // After a rotation the actions are reset for categories that show them, and the new
      // orientation is stored.
      int newOrientation = requireContext().getResources().getConfiguration().orientation;
      boolean showEditIcon = orientation != newOrientation;
      if (showEditIcon && category.getShowActions()) {
        actions.reset();
        orientation = newOrientation;
      }

      String titlePostfix = "";
      if (DebugFlags.isDevBuild) {
        if (category.id.equals("author")) {
          boolean isSaf = YoModel.INSTANCE.getLandscapeDiskRepository() instanceof LandscapeSafRepository;
          titlePostfix = isSaf ? " (SAF)" : " (FILES)";
        }
      }
      title.setText(Strings.get(category.title + titlePostfix));
      // The more arrow and header click are offered only off TV and outside selection mode.
      boolean moreVisible = category.showMore && !DeviceProfile.isTv && !viewModel.getPritaVanParams().isSelectionMode();
      ViewUtils.setVisibleOrGone(more, moreVisible);
      if (moreVisible) {
        headerSection.setOnClickListener((View view) -> onLandscapeClick(category, view));
      }
      newIcon.setVisibility(category.isNew ? View.VISIBLE : View.GONE);
      // Read before the visibility changes, so actions that were shown and are now hidden get
      // reset.
      boolean editVisible = ViewUtils.isVisible(actions);
      ViewUtils.setVisibleOrGone(actions, category.getShowActions());
      if (category.getShowActions()) {
        actions.bind(position, category, itemActionsListener);
        actions.setListener(() -> onCreateClickedInner());
      } else if (editVisible) {
        actions.reset();
      }

      link.setVisibility(category.showLink ? View.VISIBLE : View.GONE);

      if (category.showLink) {
        String linkText = Strings.get("Create high quality landscapes");
        SpannableString content = new SpannableString(linkText);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        link.setText(content);
        link.setOnClickListener((View v) -> onEditClicked(v));
      }

      // The tag holds the id last bound to this list. The same id means a diff update of its
      // items; a new id means remapping listsByCategory and replacing the whole category.
      String lastId = (String) list.getTag();
      list.setTag(category.id);
      if (list.getAdapter() == null) {
        CategoryItemsAdapter itemsAdapter = new CategoryItemsAdapter(category);
        listsByCategory.put(category.id, list);
        list.setAdapter(itemsAdapter);
      } else {
        if (category.id.equals(lastId)) {
          CategoryItemsAdapter itemsAdapter = (CategoryItemsAdapter) list.getAdapter();
          itemsAdapter.updateCategoryItems(category);
        } else {
          listsByCategory.put(category.id, list);
          CategoryItemsAdapter itemsAdapter = (CategoryItemsAdapter) list.getAdapter();
          itemsAdapter.replaceCategory(category);
        }
      }
      list.setItemAnimator(null);
      // Replays a pending scroll request once, when the row of its category binds, provided no
      // scroll has been done yet.
      if (!skipScrollFlag) {
        ItemScrollState scrollState = PritaVanFragment.this.scrollState;
        if (scrollState != null) {
          if (category.id.equals(scrollState.categoryId)) {
            skipScrollFlag = true;
            scrollToItem(position, scrollState.itemIndex);
          }
        }
      }
    }

    @Override
    public int getViewType() {
      return viewType;
    }

    public Object getTagValue() {
      return list.getTag();
    }
  }

  /**
   * Items of one category: stubs get placeholder rows, and other items get square thumbnails of
   * itemSize.
   */
  private class CategoryItemsAdapter extends RecyclerView.Adapter {

    private final int typeDefault = 0;
    private final int typeSpecial = 1;
    private CategoryViewItem category;

    public CategoryItemsAdapter(CategoryViewItem category) {
      this.category = category;
    }

    @Override
    public int getItemCount() {
      return category.items.size();
    }

    @Override
    public int getItemViewType(int position) {
      LandscapeItem item = (LandscapeItem) category.items.get(position);
      return item.isStub() ? typeSpecial : typeDefault;
    }

    @NonNull
    @Override
    public BoundViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      if (viewType == typeSpecial) {
        // Placeholder rows are built at itemSize so they match real items.
        View view = StripViewHolder.Factory.createRow(itemSize, parent);
        return new ModelViewHolder(view, getItemListener());
      }
      LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(LayoutIds.landscapeItem, parent, false);
      // Both the thumbnail and the item width are set to itemSize, so every column has the same
      // width that isFullyVisible assumes.
      ViewGroup.LayoutParams symbolParams = view.findViewById(ViewIds.thumbnail).getLayoutParams();
      symbolParams.width = Math.round(itemSize);
      symbolParams.height = Math.round(itemSize);
      view.getLayoutParams().width = Math.round(itemSize);
      // On TV, items take focus even in touch mode, so the D-pad can move between them.
      if (DeviceProfile.isTv) {
        view.setFocusableInTouchMode(true);
      }
      LandscapeItemViewHolder holder = new LandscapeItemViewHolder(view, getItemListener());
      holder.setPlaceholder(directoryIcon);
      return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      bindItemView((BoundViewHolder) holder, position);
    }

    public void bindItemView(BoundViewHolder holder, int position) {
      CategoryViewItem current = category;
      holder.bindModel(position, current, (LandscapeItem) current.items.get(position));
    }

    public void replaceCategory(CategoryViewItem category) {
      this.category = category;
      notifyDataSetChanged();
    }

    /**
     * The diff compares the old and new category, so it is computed before the field is replaced
     * and dispatched after.
     */
    public void updateCategoryItems(CategoryViewItem newCategory) {
      DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ListDiffCallback(category, newCategory));
      category = newCategory;
      diff.dispatchUpdatesTo(this);
    }
  }

  /**
   * A null message falls back to the generic error text, shown as a short toast.
   */
  private Unit showErrorMessage(String message) {
    if (message==null){
      message = Strings.get("Error");
    }
    showToast(new ErrorMessage(message, false));
    return null;
  }

  /**
   * Share intents from the cover helper and the share task both use request code 17.
   */
  private Unit startIntentForResult(Intent intent) {
    startActivityForResult(intent, 17);
    return null;
  }

  private Unit showProgressFromFlag(Boolean flag) {
    showProgress(ProgressState.Companion.fromFlag(flag));
    return null;
  }

  private void onShareTaskFinish(LandscapeShareTask task, TaskEvent e) {
    Intent intent = task.getShareIntent();
    if (intent != null) {
      startActivityForResult(intent, 17);
    }
  }

  private Unit onFileDialogItemSelected(Integer index) {
    viewModel.onFileDialogItemSelected(index);
    return null;
  }

  /**
   * Builds the surprise menu from the selected landscape's manifest. Nothing opens when no
   * landscape is selected; a missing manifest throws in debug builds and is otherwise reported. A
   * missing menu is reported outside test mode.
   */
  private void showSurpriseMenu() {
    String landscapeId = viewModel.getPritaVanParams().getSelectedLandscapeId();
    if (landscapeId == null) {
      return;
    }
    LandscapeInfo info = LandscapeInfoCollection.getOrNull(landscapeId);
    Objects.requireNonNull(info);
    if (!info.hasManifest) {
      if (DebugFlags.isDebug) {
        throw new IllegalStateException("Landscape manifest missing for " + info.getId());
      }
      CrashReporting.report(new IllegalStateException("Landscape manifest missing for " + info.getId()));
      return;
    }
    LandscapeSurpriseMenuUi ui = info.getManifest().getSurpriseMenuUi();
    if (ui == null && !DebugFlags.isTestMode) {
      CrashReporting.report(new IllegalStateException("Surprise menu missing"));
      return;
    }
    Objects.requireNonNull(ui);
    List children = ui.getChildren();
    List items = new ArrayList<>(children.size());
    for (int i = 0; i < children.size(); i++) {
      LandscapeSurpriseMenuItem child = (LandscapeSurpriseMenuItem) children.get(i);
      MenuItem2 pickerItem = new MenuItem2(child.id, null, Strings.get(child.label));
      pickerItem.emoji = child.getEmoji();
      items.add(pickerItem);
    }
    FragmentActivity activity = requireActivity();
    SurpriseDialog.showDialog(activity, new SurpriseMenuAdapter(activity, items), (index) -> selectSurpriseItem(children, (Integer) index)).show();
  }

  /**
   * The chosen row's id is taken from the same children list the dialog was built from.
   */
  private Unit selectSurpriseItem(List items, Integer index) {
    String landscapeId = ((LandscapeSurpriseMenuItem) items.get(index)).id;
    viewModel.onSurpriseSelected(landscapeId);
    return null;
  }

  /**
   * Large screens get the dialog-styled card activity. returnedFromCard keeps onStop and onStart
   * from pausing and refreshing the ads while the card is on top.
   */
  private void openCardActivity(NavigationRequest action) {
    returnedFromCard = true;
    Intent intent;
    if (ScreenInfo.Companion.isLarge()) {
      intent = new Intent(getActivity(), LandscapeCardDialogActivity.class);
    } else {
      intent = new Intent(getActivity(), LandscapeCardActivity.class);
    }
    intent.putExtras(BundleMapper.toBundle(action.args.toMap()));
    startActivityForResult(intent, action.code);
  }

  /**
   * The random category has no inner list, so its whole row is rebound. For other categories
   * event.id is the item position: updated items are rebound, and removed items have their
   * thumbnail cleared before removal.
   */
  private void onItemStateChanged(LandscapeActionItem event) {
    Logger.infof(TAG, "onItemStateChanged: cat=%s, post=%d, selected=%b, updated=%b, removed=%b",
            event.getLandscapeId(), event.id, ((LandscapeItem) event.item).isSelected(), event.getUpdated(), event.removed);
    if (event.getLandscapeId().equals("random")) {
      int index = ListSearch.indexOf((List) viewModel.getCategoryListState().getValue(), new ListSearch.Predicate() {
        @Override
        protected boolean matches() {
          return ((CategoryViewItem) item).id.equals("random");
        }
      });
      adapter.notifyItemChanged(index);
      return;
    }
    RecyclerView list = (RecyclerView) listsByCategory.get(event.getLandscapeId());
    String message = String.format("onItemStateChanged: no list for category %s", event.getLandscapeId());
    if (list == null) {
      Logger.info(TAG, message);
      return;
    }

    RecyclerView.Adapter adapter = list.getAdapter();
    Objects.requireNonNull(adapter);
    if (event.getUpdated()) {
      adapter.notifyItemChanged(event.id);
    } else if (event.removed) {
      ThumbnailCleaner.clear((LandscapeItem) event.item);
      adapter.notifyItemRemoved(event.id);
    }
  }

  @Override
  public void onReadyDestroy() {
    actionBarHelper.clearCallback();
    PermissionUiController uiController = permissionUiController;
    if (uiController != null) {
      uiController.dispose();
      permissionUiController = null;
    }
    PritaVanViewModel model = viewModel;
    if (model != null) {
      model.getDiscoveryState().remove(headerListener);
      viewModel.dispose();
      viewModel = null;
    }
    iconLoader.bitmapHolder.removeAll();
  }

  private boolean handleMenuItem(MenuItem menuItem) {
    return onMenuItemSelected(menuItem);
  }

  /**
   * Item 16 shares the current landscape: ones stored inside the app go through a share task and
   * return early, and others go through the share helper. Item 2 opens the surprise menu. The view
   * model is told about every click except the early share return.
   */
  private boolean onMenuItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The current section must be present when a menu item is clicked; only its landscape may be
    // null, which returns false.
    LandscapeItem currentItem = ((CurrentLandscapeSectionState) viewModel.currentLandscapeState.getValue()).getLandscape();
    if (currentItem == null) return false;
    if (id == 16) {
      boolean isInsideApp = LandscapeInfo.isLocal(currentItem.landscapeId) || LandscapeInfo.isContentUrl(currentItem.landscapeId);
      if (isInsideApp) {
        LandscapeInfo info = LandscapeInfoCollection.getOrNull(currentItem.landscapeId);
        Objects.requireNonNull(info);
        LandscapeShareTask task = new LandscapeShareTask(info);
        task.onFinishSignal.addOnceListener(e -> onShareTaskFinish(task, (TaskEvent) e));
        task.start();
        return true;
      }

      shareHelper.setLoadingListener(e -> onLoadingFlag((Boolean) e));
      shareHelper.setErrorListener(message -> showErrorMessage((String) message));
      shareHelper.setShareListener(intent -> startIntentForResult((Intent) intent));
      shareHelper.shareCover(currentItem);
    } else if (id == 2) {
      showSurpriseMenu();
    }
    viewModel.onCurrentLandscapeMenuItemClick(id);

    return true;
  }

  /**
   * Every toolbar child gets a transparent background, so the custom title view blends with the
   * toolbar.
   */
  private void tintToolbarChildren() {
    for (int i = 0; i < toolbar.getChildCount(); ++i) {
      View nextChild = toolbar.getChildAt(i);
      if (nextChild instanceof TextView) {
        nextChild.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.transparent));
      }
      nextChild.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.transparent));
    }
  }

  /**
   * The top system-bar or cutout inset becomes top padding of both the spacer and the categories
   * container; the insets are returned unconsumed.
   */
  private WindowInsetsCompat applyWindowInsets(final View v, WindowInsetsCompat insets) {
    Insets inset = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
    View topPadding = findView(R.id.toolbar_top_spacing);
    topPadding.setPadding(topPadding.getPaddingLeft(), inset.top, topPadding.getPaddingRight(), topPadding.getPaddingBottom());
    topPadding.setBackgroundColor(ContextCompat.getColor(requireContext(), Colors.toolbarBackground));
    View categoriesFragment = findView(R.id.landscape_categories_fragment);
    categoriesFragment.setPadding(categoriesFragment.getPaddingLeft(), inset.top, categoriesFragment.getPaddingRight(), categoriesFragment.getPaddingBottom());
    return insets;
  }

  /**
   * With the welcome feature on, the purchase outcome is not passed here; the view model hears
   * from the welcome flow through onWelcomeFinished instead.
   */
  private void updatePurchaseFlag(boolean purchased) {
    if (Features.isWelcomeEnabled()) {
      welcomeHelper.start();
      return;
    }
    viewModel.onPurchaseFlowFinished(purchased);
  }

  /**
   * Only visible requests open; Yes deletes the selection, while No and cancel do nothing.
   */
  private void showConfirmDialog(DialogRequest request) {
    if (request != null && request.visible) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(request.message);
      builder.setPositiveButton(Strings.get("Yes"), (dialog, which) -> onConfirmYesClick(dialog, which));
      builder.setNegativeButton(Strings.get("No"), (dialog, which) -> onNoClick(dialog, which));
      Dialog dialog = builder.create();
      dialog.setOnCancelListener(d -> onDialogCancelled(d));
      dialog.show();
    }
  }

  private Unit onFirstRun() {
    viewModel.onWelcomeFinished();
    return null;
  }

  /**
   * The converted flag is used as the Toast duration, where LENGTH_SHORT is 0 and LENGTH_LONG is
   * 1.
   */
  private void showToast(ErrorMessage message) {
    int duration = BooleanUtils.toInt(message.longDuration);
    Toast.makeText(getActivity(), message.text, duration).show();
  }

  private Unit showToastMessage(ErrorMessage state) {
    showToast(state);
    return null;
  }

  private Unit onScrollState(ItemScrollState state) {
    onScrollStateInternal(state);
    return null;
  }

  private Unit onDialogState(DialogRequest e) {
    showConfirmDialog(e);
    return null;
  }

  private Unit onUnlockDialogState(UnlockDialogState request) {
    updateDialogState(request);
    return null;
  }

  /**
   * Loading wins over error: a state that is both shows progress.
   */
  private static Unit updateFooterState(FooterAdapter footerAdapter, LoadState state) {
    LoadStatus status = state.isLoading() ? LoadStatus.PROGRESS : (state.isError() ? LoadStatus.ERROR : LoadStatus.DEFAULT);
    footerAdapter.setState(status);
    return null;
  }

  /**
   * Calls back once for each "banner" category with its position in the view model list; it does
   * nothing before the list is loaded.
   */
  private void forEachBanner(BannerPositionCallback callback) {
    if (viewModel.getCategoryListState().getValue() != null) {
      List list = (List) viewModel.getCategoryListState().getValue();
      for (int i = 0; i < list.size(); i++) {
        if ("banner".equals(((CategoryViewItem) list.get(i)).id)) {
          callback.onBanner(i);
        }
      }
    }
  }

  /**
   * Rebinds banner rows through the concat adapter; their positions match because the category
   * adapter comes first.
   */
  private void refreshBanners() {
    forEachBanner(position -> notifyItemAt((Integer) position));
  }

  private void notifyItemAt(Integer index) {
    recyclerView.getAdapter().notifyItemChanged(index.intValue());
  }

  /**
   * The request must carry args; the data string becomes the photo uri given to the eraser
   * launcher.
   */
  private void openPhotoEditor(NavigationRequest action) {
    ArgsBundle args = action.args;
    Objects.requireNonNull(args);
    Bundle bundle = BundleMapper.toBundle(args.toMap());
    Uri uri = Uri.parse(action.getData());
    int requestCode = action.code;
    launchIntentWithBundle(this, uri, requestCode, bundle);
  }

  /**
   * Resolves the landscape from the "landscapeId" arg, which must exist; the share task's intent
   * is started when it finishes.
   */
  private void openLandscapeEditor(NavigationRequest action) {
    ArgsBundle args = action.args;
    Objects.requireNonNull(args);
    LandscapeInfo info = LandscapeInfoCollection.getOrNull(args.getString("landscapeId"));
    Objects.requireNonNull(info);
    LandscapeShareTask task = new LandscapeShareTask(info);
    task.onFinishSignal.addOnceListener(e -> onLandscapeEditorResult(task, action, (TaskEvent) e));
    task.start();
  }

  /**
   * The package is set to this app, so only its own eraser can answer. A failure to start is
   * reported and shown as a missing feature.
   */
  private void openValdeRo(NavigationRequest action) {
    Intent intent = new Intent("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO");
    intent.setPackage(requireContext().getPackageName());
    intent.setData(Uri.parse(action.getData()));
    ArgsBundle args = action.args;
    Objects.requireNonNull(args);
    intent.putExtras(BundleMapper.toBundle(args.toMap()));
    try {
      startActivityForResult(intent, action.code);
    } catch (Exception e) {
      CrashReporting.report(e);
      showFeatureMissingDialog();
    }
  }

  /**
   * The uri is stored before launch, so the result for code 2 can find the photo. If no uri can be
   * created, an error toast is shown and nothing launches.
   */
  private void openPhotoPicker(NavigationRequest action) {
    Uri photoTempFileUri = CameraPhotoUris.createPhotoUri(requireContext());
    if (photoTempFileUri == null) {
      Toast.makeText(requireActivity(), Strings.get("Error"), Toast.LENGTH_SHORT).show();
      return;
    }
    Intent intent = CameraIntents.INSTANCE.createCaptureIntent(requireActivity(), photoTempFileUri);
    pendingPhotoUri = photoTempFileUri;
    startActivityForResult(intent, action.code);
  }

  /**
   * Static so any fragment can open the eraser; the result returns to that fragment under
   * requestCode.
   */
  public static void launchIntentWithBundle(Fragment fragment, Uri photoUri, int requestCode, Bundle bundle) {
    Intent intent = ValdeRoLauncher.create(fragment.requireContext(), photoUri, bundle);
    fragment.startActivityForResult(intent, requestCode);
  }

  private void handleCancel() {
    viewModel.onImportCancel();
  }

  /**
   * Skips when the image view already shows this exact bitmap, which avoids redundant redraws as
   * the loader repeats results.
   */
  private void updateActionBarIcon(Bitmap bitmap) {
    View v = actionBarView;
    if (v == null) {
      return;
    }
    ImageView view = v.findViewById(R.id.image);
    if (view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() == bitmap) {
      return;
    }
    Log2.log(TAG, "updating action bar icon to " + bitmap);
    view.setImageBitmap(bitmap);
  }

  /**
   * Grid layout manager with predictive item animations switched off for the two-row category
   * lists.
   */
  public static class YoGridLayoutManager extends GridLayoutManager {

    public YoGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
    }

    public YoGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
      super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
      return false;
    }

  }

}
