/*
 * Runs a TV side navigation panel made of a search orb, a settings orb, a vertical list of
 * locations and a floating menu (move up, move down, remove, settings) that follows the focused
 * row. loadLocations and fillLocations read the fixed home and recent locations from
 * LocationManager into the adapter, and every edit made through the menu or addLocation is written
 * back by saveLocations. While that write runs, updatingLocations keeps the manager's own change
 * event from reloading the list. Row focus goes through onItemFocusChange into setFocusedView and
 * updateMenuVisibility, which keep focusedView, selectedPosition and the menu position in step.
 * startListening needs onCreateView to have run, since loading sets the adapter on locationList.
 */
package yo.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import app.android.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import app.image.Checks;

import app.core.DebugFlags;
import app.core.Log2;
import app.core.Action;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.ObjectEventListener;

import app.startup.Host;

import v4.Logger;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

public class NavigationFragment extends Fragment implements NavigationHost.Navigation {
    private LocationAdapter adapter;
    private boolean listening;
    /**
     * Pending location id that enableList(true) records and applySelectedLocation later pushes to
     * the LocationManager.
     */
    private String selectedLocationId;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Reloads the list when the LocationManager changes, except while saveLocations is writing, so
     * the fragment's own writes don't rebuild the list it is editing.
     */
    private ObjectEventListener locationChangeListener = new ObjectEventListener() {
        public void onLocationManagerChange(Event evt) {
            Log2.i("NavigationFragment.onLocationManagerChange(), isWritingToLocationManager=" + updatingLocations);
            if (!updatingLocations) {
                loadLocations();
            }
        }

        @Override
        public void onEvent(Object o) {
            onLocationManagerChange((Event) o);
        }
    };

    private SearchOrbView searchOrb;
    private View.OnFocusChangeListener searchFocusListener = (View v, boolean hasFocus) -> {
        onSearchFocusChange(v, hasFocus);
    };
    /**
     * Pressing up from any row of the location list jumps to the search orb; other moves return
     * null and are left to the layout's normal focus search.
     */
    private NavigationContentLayout.OnFocusSearchListener focusSearchListener = new NavigationContentLayout.OnFocusSearchListener() {
        @Override
        public View findNextFocus(View focused, int direction) {
            if (focused.getParent() == locationList && direction == View.FOCUS_UP) {
                return searchOrb;
            }
            return null;
        }
    };
    private SearchOrbView settingsOrb;
    private View.OnFocusChangeListener settingsFocusListener = (View v, boolean hasFocus) -> {
        onSettingsFocusChange(v, hasFocus);
    };

    private VerticalGridView locationList;

    private LocationMenuView locationMenu;

    private boolean updatingLocations = false;
    /**
     * Id of the row shown as home; saveLocations writes nothing while it is null.
     */
    private String fixedHomeId = null;
    /**
     * Adapter index of the focused row, or -1 (RecyclerView.NO_POSITION) when no row has focus.
     */
    private int selectedPosition = -1;
    private View focusedView;
    /**
     * True while the menu fade-out runs, so a second hide doesn't restart it and a show knows to
     * cancel it.
     */
    private boolean menuAnimating = false;
    /**
     * Count of menu move animations started by the item animator that are still running;
     * scroll-driven menu updates wait until it is back to zero.
     */
    private int animationDepth = 0;
    public void onTabShown() {
        applySelectedLocation();
    }

    /**
     * Attached to the menu's remove button.
     */
    private View.OnClickListener homeClickListener = (View view) -> {
        onRemoveClick(view);
    };

    /**
     * Moves the focused row up one place; selectedPosition is lowered with it so it still points
     * at the moved row.
     */
    private View.OnClickListener moveUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LocationAdapter adapter = (LocationAdapter)locationList.getAdapter();
            int indexOfFocused = locationList.getChildAdapterPosition(focusedView);
            if (indexOfFocused == 0) return;
            int indexOfNext = indexOfFocused - 1;
            selectedPosition -= 1;
            adapter.moveItem(indexOfFocused, indexOfNext);
            // A row that reaches the top becomes the fixed home through applyFilter, and the row
            // that was home moves to index 1; for example [H,A,B] with A moved up gives [A,H,B]
            // with A marked home.
            if (indexOfNext == 0) {
                LocationAdapter.LocationItem item = adapter.getItem(indexOfNext);
                applyFilter(item.locationId);
                focusedView.requestFocus();
            }
            updateMenuPosition(indexOfNext);
            saveLocations();
        }
    };

    /**
     * Moves the focused row down one place; the last row can't move further, and the menu buttons
     * are updated for the target index before the move runs.
     */
    private View.OnClickListener moveDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LocationAdapter adapter = (LocationAdapter)locationList.getAdapter();
            int indexOfFocused = locationList.getChildAdapterPosition(focusedView);
            if (indexOfFocused == adapter.getItemCount() - 1) return;
            int indexOfNext = indexOfFocused + 1;
            updateMenuPosition(indexOfNext);
            selectedPosition += 1;
            adapter.moveItem(indexOfFocused, indexOfNext);
            if (indexOfNext == adapter.getItemCount() - 1) {
                focusedView.requestFocus();
            }
            saveLocations();
        }
    };


    private View.OnClickListener settingsClickListener = (View view) -> {
        onNoOpClick(view);
    };

    /**
     * Writes to the LocationManager only when the id differs from the resolved current selection,
     * but always refreshes the screen.
     */
    private void selectLocation(String id) {
        LocationManager locationManager = Host.INSTANCE.getModel().getLocationManager();
        String selectedId = locationManager.resolveId(locationManager.getSelectedId());
        if (!Checks.areEqual(id, selectedId)) {
            locationManager.selectLocation(id);
            locationManager.apply();
        }
        getNavigationHost().getController().getScreen().refresh(false);
    }


    /**
     * Centres the menu on the row; for example, a row with global top 200 and height 80 and a menu
     * 40 high gives 200 + 40 - 20 = 220.
     */
    private int computeMenuY(View itemView) {
        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        rect.right = itemView.getWidth();
        rect.bottom = itemView.getHeight();
        itemView.getGlobalVisibleRect(rect);
        int y0 = rect.top + itemView.getHeight() / 2 - locationMenu.getHeight() / 2;
        return y0;
    }

    /**
     * Clears row focus first, then selects the pending id only when one is set and differs from
     * the current resolved selection.
     */
    private void applySelectedLocation() {
        setFocusedView(null);
        if (selectedLocationId == null) return;
        LocationManager locationManager = Host.INSTANCE.getModel().getLocationManager();
        String currentId = locationManager.resolveId(locationManager.getSelectedId());
        if (Checks.areEqual(currentId, selectedLocationId)) return;
        locationManager.selectLocation(selectedLocationId);
        locationManager.apply();
        getNavigationHost().getController().getScreen().refresh(false);
    }

    public void onTabHidden() {
        applySelectedLocation();
    }

    /**
     * True when the settings orb has focus, when the menu is hidden and row 0 is selected, or when
     * the menu is visible and one of its four buttons has focus.
     */
    public boolean hasFocusWithin() {
        return settingsOrb.isFocused()
                || ( locationMenu.getVisibility() != View.VISIBLE && selectedPosition == 0)
                || ( locationMenu.getVisibility() == View.VISIBLE &&
                        (locationMenu.moveDownButton.isFocused()
                            || locationMenu.moveUpButton.isFocused()
                            || locationMenu.removeButton.isFocused()
                            || locationMenu.settingsButton.isFocused()));
    }

    public VerticalGridView getLocationListView() {
        return locationList;
    }

    public NavigationHost getNavigationHost() {
        return (NavigationHost)getParentFragment();
    }

    public View getFocusedViewOrNull() {
        return focusedView;
    }

    /**
     * Loads before subscribing, so the first fill comes from this call and later ones from change
     * events.
     */
    public void startListening() {
        listening = true;
        loadLocations();
        YoModel.INSTANCE.getLocationManager().onChange.add(locationChangeListener);
    }

    public boolean isListening() {
        return listening;
    }

    private void onSearchFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            setFocusedView(null);
            updateMenuVisibility();
        }
    }


    private void onSearchClick(View view) {
        getNavigationHost().openSearch();
    }

    private void onRemoveClick(View view) {
        removeCurrentLocation();
    }

    private static void onNoOpClick(View view) {

    }

    private void onSettingsFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            setFocusedView(null);
            updateMenuVisibility();
        }
    }

    private void onSettingsClick(View view) {
        getNavigationHost().openSettings();
    }

    /**
     * Reacts only to gaining focus, and ignores a row that already is the focused view.
     */
    public void onItemFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) return;
        if (focusedView != view) {
            setFocusedView(view);
            updateMenuVisibility();
        }
    }

    /**
     * A view that isn't a row (or null) yields NO_POSITION, so selectedPosition becomes -1 and no
     * item is looked up.
     */
    private void setFocusedView(View newFocusedView) {
        int position = locationList.getChildAdapterPosition(newFocusedView);
        LocationAdapter.LocationItem loc = null;
        if (position != RecyclerView.NO_POSITION) {
            loc = adapter.getItem(position);
        }
        View prevFocusedView = focusedView;
        if (prevFocusedView == newFocusedView) return;
        // The previous row's label is unselected before the new row's label is selected, so at
        // most one label is in the selected state from this method.
        if (prevFocusedView != null ) {
            LocationNavigationTextView label = prevFocusedView.findViewById(R.id.location_label);
            label.setSelected(false);
        }
        focusedView = newFocusedView;
        selectedPosition = position;
        updateMenuPosition(position);
        if (newFocusedView == null) return;
        LocationNavigationTextView label = newFocusedView.findViewById(R.id.location_label);
        label.setSelected(true);
        if (loc == null) return;
        if (loc.isSpecial()) return;
    }

    /**
     * Restores child animation, pruning, focus search and scrolling; with refocusSelectedItem it
     * also records the normalized current selection through Host.startLoading for
     * applySelectedLocation to use.
     */
    public void enableList(boolean refocusSelectedItem) {
        locationList.setAnimateChildLayout(true);
        locationList.setPruneChild(true);
        locationList.setFocusSearchDisabled(false);
        locationList.setScrollEnabled(true);
        if (refocusSelectedItem) {
            Host.INSTANCE.startLoading(new Action() {
                @Override
                public void run() {
                    LocationManager locationManager = YoModel.INSTANCE.getLocationManager();
                    String currentId = locationManager.resolveId(locationManager.getSelectedId());
                    currentId = LocationId.normalizeId(currentId);
                    selectedLocationId = currentId;

                }

            });

        }
    }

    /**
     * Stops child animation and scrolling; pruneAll is not read.
     */
    public void disableList(boolean pruneAll) {
        locationList.setAnimateChildLayout(false);
        locationList.setScrollEnabled(false);
    }

    /**
     * Stops child pruning and turns off the list's focus search.
     */
    public void lockFocus() {
        locationList.setPruneChild(false);
        locationList.setFocusSearchDisabled(true);
    }

    /**
     * selectedPosition must be a valid index here; special rows are never committed, and others go
     * to the controller's location selection and then to the LocationManager.
     */
    public void commitSelection() {
        LocationAdapter adapter = (LocationAdapter)locationList.getAdapter();
        LocationAdapter.LocationItem item = adapter.getItem(selectedPosition);
        if (item.isSpecial()) return;
        getNavigationHost().getController().getLocationSelection().select(item.locationId, item.fixedHome);
        selectLocation(item.locationId);
    }

    /**
     * The only remaining row is never removed. Focus moves to a neighbour before the removal: the
     * previous row when the last row is removed (with the menu animated to it), otherwise the next
     * row.
     */
    private void removeCurrentLocation() {
        LocationAdapter adapter = (LocationAdapter)locationList.getAdapter();
        if (adapter.getItemCount() == 1) return;
        int indexOfFocused = locationList.getChildAdapterPosition(focusedView);
        View nextFocusedView;
        if (indexOfFocused == adapter.getItemCount() - 1) {
            nextFocusedView =(View)locationList.getLayoutManager().findViewByPosition(indexOfFocused - 1);
            int y0 = computeMenuY(nextFocusedView);
            locationMenu.animate().translationY(y0);
            setFocusedView(nextFocusedView);
        }
        else {
            nextFocusedView = (View)locationList.getLayoutManager().findViewByPosition(indexOfFocused + 1);
            setFocusedView(nextFocusedView);
        }
        // For example, removing B at index 1 from [A,B,C] first focuses C, which sets
        // selectedPosition to 2, and after the removal it becomes 1.
        adapter.removeItem(indexOfFocused);
        // After removal, indices above the removed one drop by one, so selectedPosition is lowered
        // only when it lies past the removed index.
        int position = selectedPosition;
        if (position > indexOfFocused) {
            selectedPosition = position -1;
        }
        saveLocations();
    }
    
    void setListBackground(View view, int color) {
        locationList.setBackgroundColor(color);
    }

    private boolean childrenVisible = false;

    /**
     * Skips the list call when the visibility is unchanged.
     */
    public void setChildrenVisible(boolean visible) {
        if (childrenVisible == visible) return;
        childrenVisible = visible;
        locationList.setChildrenVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Marks every row whose id equals the given id as home and clears the flag on all others; an
     * unchanged id returns early and skips the full rebind.
     */
    private void applyFilter(String filterLocationId) {
        if (Checks.areEqual(fixedHomeId, filterLocationId)) {
            return;
        }
        fixedHomeId = filterLocationId;
        LocationAdapter adapter = (LocationAdapter)locationList.getAdapter();
        int n = adapter.getItemCount();
        for (int i = 0; i < n; i++) {
            LocationAdapter.LocationItem item = adapter.getItem(i);
            item.fixedHome = Checks.areEqual(item.locationId, filterLocationId);
        }
        locationList.getAdapter().notifyDataSetChanged();
    }

    /**
     * The first call builds the adapter around a new list; later calls refill that same list in
     * place and rebind everything.
     */
    private void loadLocations() {
        if (adapter == null) {
            ArrayList<LocationAdapter.LocationItem> items = new ArrayList<>();
            fillLocations(items);
            LocationAdapter adapter = new LocationAdapter(this, items);
            this.adapter = adapter;
            locationList.setAdapter(adapter);
            return;
        }
        fillLocations(adapter.getItems());
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the order: an optional "#storeShots" row when DebugFlags.storeShots is set, then the
     * fixed home, then the recents without the home id; for example, home B and recents [A,B,C]
     * give [B(home), A, C].
     */
    private void fillLocations(List items) {
        LocationManager locationManager = Host.INSTANCE.getModel().getLocationManager();
        fixedHomeId = locationManager.getFixedHomeId();
        // The recents are copied before items is cleared.
        ArrayList<String> recentLocationIds = new ArrayList<String>(locationManager.getRecentLocations());
        items.clear();
        if (DebugFlags.storeShots) {
            LocationAdapter.LocationItem item = new LocationAdapter.LocationItem("#storeShots");
            item.title = "Store shots";
            items.add(item);
        }

        if (fixedHomeId != null) {
            LocationAdapter.LocationItem item = new LocationAdapter.LocationItem(fixedHomeId);
            item.fixedHome = true;
            items.add(item);
        }

        for (int i = 0; i < recentLocationIds.size(); i++ ) {
            String locationId = recentLocationIds.get(i);
            if (Checks.areEqual(locationId, fixedHomeId)) continue;
            LocationAdapter.LocationItem item = new LocationAdapter.LocationItem(locationId);
            items.add(item);
        }
    }

    /**
     * Row 0 (the home) gets no move up, remove or move down; the last row gets no move down. For
     * example, with 4 rows, index 3 shows move up and remove but hides move down.
     */
    private void updateMenuPosition(int index) {
        locationMenu.moveUpButton.setHidden(index == 0);
        locationMenu.removeButton.setHidden(index == 0);
        locationMenu.moveDownButton.setHidden(index == 0 || index == locationList.getAdapter().getItemCount() - 1);
    }

    private Handler handler = new Handler();

    /**
     * The menu is shown only for a focused row other than row 0. A hidden menu jumps to its place
     * with setY, while a visible one animates there.
     */
    private void updateMenuVisibility() {
        boolean visible = focusedView != null;
        int indexOfFocused = visible ? locationList.getChildAdapterPosition(focusedView) : -1;
        visible = visible && indexOfFocused != 0;
        if (visible) {
            int y0 = computeMenuY(focusedView);
            if (locationMenu.getVisibility() != View.VISIBLE) {
                locationMenu.setY(y0);
            }
            else {
                locationMenu.animate().translationY(y0);
            }
        }
        // Hiding fades to alpha 0 and sets GONE when the fade ends.
        if (!visible) {
            if (menuAnimating) return;
            ViewPropertyAnimator menuAnimator = locationMenu.animate();
            menuAnimator.cancel();
            menuAnimator
                    .alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    menuAnimator.setListener(null);
                    locationMenu.setVisibility(View.GONE);
                    menuAnimating = false;
                }
            });
            menuAnimating = true;
            return;
        }
        // Showing while a fade-out runs drops its end listener, so the menu isn't set to GONE
        // after it reappears.
        if (menuAnimating) {
            locationMenu.animate().setListener(null);
            menuAnimating = false;
        }
        locationMenu.setVisibility(View.VISIBLE);
        locationMenu.animate().alpha(1.0f);
    }

    /**
     * Writes the list back as fixed home, recents and selection; updatingLocations is set for the
     * whole write so locationChangeListener ignores the changes it causes.
     */
    private void saveLocations() {
        updatingLocations = true;
        LocationManager locationManager = Host.INSTANCE.getModel().getLocationManager();
        if (fixedHomeId == null) {
            updatingLocations = false;
            return;
        }
        locationManager.setFixedHomeId(fixedHomeId);
        locationManager.setGeoLocationOn(false);
        String selectedId = null;
        if (selectedPosition != -1) {
           LocationAdapter.LocationItem item = adapter.getItem(selectedPosition);
           selectedId = item.locationId;
        }

        // Recents are every id from the first non-special row onward, the home included; for
        // example [#storeShots, B, A, C] stores [B, A, C].
        List items = adapter.getItems();
        int n = items.size();
        int i = 0;
        // skip the leading special entries, they are not stored as recents
        while (i < n) {
            LocationAdapter.LocationItem item = (LocationAdapter.LocationItem)items.get(i);
            if (item.locationId.indexOf("#") != 0) {
                break;
            }
            i++;
        }
        locationManager.clearRecents();
        List<String> recentIds = new ArrayList<>();
        for (; i < n; i++) {
            LocationAdapter.LocationItem item = (LocationAdapter.LocationItem)items.get(i);
            recentIds.add(item.locationId);
        }
        locationManager.addRecents(recentIds, true);
        locationManager.selectLocation(selectedId);
        locationManager.apply();
        updatingLocations = false;

    }

    /**
     * Adds or re-selects a location; a title given for a new location is set as its info name
     * before the row is added.
     */
    public void addLocation(String locationId, String title) {
        LocationInfo info = LocationInfoCollection.get(locationId);
        LocationAdapter adapter = (LocationAdapter)locationList.getAdapter();
        int indexOfAdded;
        int i;
        int n;
        // With no fixed home, the location goes to the top, new or moved, and becomes the home;
        // applyFilter sets fixedHomeId before saveLocations, which would otherwise return without
        // writing.
        if (fixedHomeId == null) {
            indexOfAdded = adapter.indexOfLocation(locationId);
            if (indexOfAdded == -1) {
                if (title != null) {
                    info.setName(title);
                }
                adapter.addItem(new LocationAdapter.LocationItem(locationId), 0);        }
            else {
                adapter.moveItem(indexOfAdded, 0);
            }
            applyFilter(locationId);
            selectedPosition = 0;
            saveLocations();
            locationList.scrollToPosition(0);
            return;
        }
        // With a fixed home, an existing location is only selected; a new one goes before the
        // first demo location, for example [H,A,D(demo)] becomes [H,A,X,D].
        indexOfAdded = adapter.indexOfLocation(locationId);
        if (indexOfAdded == -1) {
            n = adapter.getItemCount();
            // insert before the first demo location, or at the end
            int index = n;
            for (i = 0; i < n; i++) {
                LocationAdapter.LocationItem item = adapter.getItem(i);
                LocationInfo info2 = item.getLocationInfo();
                if (info2 == null) {
                    Logger.warning("info missing for " + item.locationId);
                    continue;
                }
                if (info2.isDemo()) {
                    index = i;
                    break;
                }
            }
            if (title != null) {
                info.setName(title);
            }
            adapter.addItem(new LocationAdapter.LocationItem(locationId), index);
            adapter.notifyDataSetChanged();
            indexOfAdded = index;
        }
        selectedPosition = indexOfAdded;
        saveLocations();
        locationList.scrollToPosition(indexOfAdded);
    }

    /**
     * "#storeShots" starts the store-shots run and "#debug" starts a system settings activity by
     * class name; any other row is committed and reported to the host.
     */
    public void onLocationClicked(LocationAdapter.LocationItem item) {
        if (item.locationId.equals("#storeShots")) {
            getNavigationHost().getController().getScreen().getStoreShots().start();
            return;
        }

        if (item.locationId.equals("#debug")) {
            Logger.e("debug");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");

            getActivity().startActivity(intent);
            DeviceUtils.isIntentResolvable(getActivity(), intent);
            return;
        }

        commitSelection();
        getNavigationHost().onLocationSelected();

    }

    @Override
    public void onDestroy() {
        // locationList is null when the view was never created.
        if (locationList != null) {
            locationList.removeOnScrollListener(scrollListener);
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Wires the orbs, the up-from-list focus jump, the location list with its scroll listener
        // and item animator, and the menu buttons, then sets the list background.
        NavigationView view = (NavigationView)inflater.inflate(R.layout.navigation_fragment, container, false);
        view.fragment = this;
        NavigationFragment fragment = this;
        searchOrb = view.findViewById(R.id.search_orb_view);
        searchOrb.setOrbColors(new SearchOrbView.Colors(0xff2b6794));
        searchOrb.setOnFocusChangeListener(searchFocusListener);
        searchOrb.setOnOrbClickedListener((View v) -> fragment.onSearchClick(v));
        settingsOrb = view.findViewById(R.id.settings_button);
        settingsOrb.setOrbIcon(view.getResources().getDrawable(R.drawable.ic_settings_white_24dp));
        settingsOrb.setOrbColors(new SearchOrbView.Colors(0xff2b6794));
        settingsOrb.setOnFocusChangeListener(settingsFocusListener);
        settingsOrb.setOnOrbClickedListener((View v) -> fragment.onSettingsClick(v));
        NavigationContentLayout navigationFrameLayout = view.findViewById(R.id.navigation_frame_layout);
        navigationFrameLayout.setOnFocusSearchListener(focusSearchListener);
        locationList = view.findViewById(R.id.location_list);

        // Keeps the menu on the focused row while the list scrolls, but not while move animations
        // run, so the two don't both position the menu.
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (animationDepth == 0) {
                    updateMenuVisibility();
                }
            }
        };
        locationList.addOnScrollListener(scrollListener);
        locationList.setItemAnimator(new DefaultItemAnimator() {
            // keeps the menu next to the focused item while it moves
            @Override
            public boolean animateMove(@NonNull RecyclerView.ViewHolder viewHolder, int preLeft, int preTop, int postLeft, int postTop) {
                LocationAdapter.LocationViewHolder holder = (LocationAdapter.LocationViewHolder)viewHolder;
                if (holder.itemView == focusedView) {
                    View gridView = (View)locationList.getParent();
                    // Target Y from the row's post-move top in the parent's coordinates; for
                    // example, grid Y 0, list Y 100, postTop 160, row height 80 and menu height 40
                    // give 0 + 100 + 160 + 40 - 20 = 280.
                    int y0 = (int)(gridView.getY() + locationList.getY() + postTop + holder.itemView.getHeight() / 2 - locationMenu.getHeight() / 2);
                    // Counted here and lowered when the animation ends, so onScrolled waits while
                    // the move runs.
                    animationDepth += 1;
                    ViewPropertyAnimator menuAnimator = locationMenu.animate();
                    menuAnimator.translationY(y0);
                    menuAnimator.setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            menuAnimator.setListener(null);
                            animationDepth -= 1;
                        }
                    });
                }
                return super.animateMove(viewHolder, preLeft, preTop, postLeft, postTop);
            }

            @Override
            public void onMoveFinished(@NonNull RecyclerView.ViewHolder viewHolder) {
            }
        });
        locationMenu = view.findViewById(R.id.navigation_location_menu);
        locationMenu.removeButton.setOnClickListener(homeClickListener);
        locationMenu.moveUpButton.setOnClickListener(moveUpClickListener);
        locationMenu.moveDownButton.setOnClickListener(moveDownClickListener);
        locationMenu.settingsButton.setOnClickListener(settingsClickListener);

        // The view argument is not read; only locationList gets the colour.
        setListBackground(view, 0xff17568b);

        return view;
    }

}
