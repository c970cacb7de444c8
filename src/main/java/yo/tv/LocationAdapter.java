/*
 * Backs a RecyclerView of locations with a raw list of LocationItem entries that
 * NavigationFragment hands in and later refills through getItems. Rows are added, moved and
 * removed in that same list, and each change is followed by the matching notify call so the view
 * can animate it. A row shows a home icon when fixedHome is set, and a title taken from an
 * explicit title or from LocationInfoCollection. Clicks and focus changes on rows go back to the
 * fragment, which drives the selection and the side menu.
 */
package yo.tv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.image.Checks;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;

public class LocationAdapter extends RecyclerView.Adapter {
    /**
     * One list row; locationId is a real location id or a "#"-prefixed special id, title overrides
     * the formatted name, and fixedHome asks for the home icon.
     */
    public static class LocationItem {
        public String locationId;
        public String title;
        public boolean fixedHome;
        public LocationItem(String localLocationId) {
            locationId = localLocationId;
        }

        public LocationInfo getLocationInfo() {
            if (isSpecial()) return null;
            return LocationInfoCollection.get(locationId);
        }

        /**
         * An explicit title wins; otherwise the name comes from LocationInfo, so special items
         * must carry a title because getLocationInfo returns null for them.
         */
        public String getTitle() {
            if (title != null) return title;
            LocationInfo info = getLocationInfo();
            return info.formatTitle();
        }

        // Ids starting with "#" mark special entries that are not real locations
        public boolean isSpecial() {
            return locationId.indexOf("#") == 0;
        }

        @NonNull
        @Override
        public String toString() {
            return getTitle();
        }
    }
    public class LocationViewHolder extends RecyclerView.ViewHolder  {
        public final ImageView homeIcon;

        public TextView label;

        public LocationViewHolder(View view) {
            super(view);
            homeIcon = view.findViewById(R.id.location_home_icon);
            label = view.findViewById(R.id.location_label);
        }
    }
    private  final NavigationFragment fragment;
    /**
     * The caller's list is used directly, not copied, so the fragment's refills and this adapter's
     * edits act on one shared list holding LocationItem objects.
     */
    private List items;

    public LocationAdapter(NavigationFragment fragment1, List localLocationList) {
        fragment = fragment1;
        items = localLocationList;
    }

    public void addItem(LocationItem item, int index) {
        items.add(index, item);
        notifyItemInserted(index);
    }

    /**
     * Linear scan from the top; the first row with an equal id wins, and -1 means no row matched.
     */
    public int indexOfLocation(String locationId) {
        int n = items.size();
        for (int i = 0; i < n; i++) {
            LocationItem item = (LocationItem)items.get(i);
            if (Checks.areEqual(item.locationId, locationId)) {
                return i;
            }
        }
        return -1;
    }

    public LocationItem getItem(int index) {
        return (LocationItem)this.items.get(index);
    }

    public List getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * toIndex counts positions after the removal; for example, moving 0 to 2 in [A,B,C] gives
     * [B,C] and then [B,C,A], which is what notifyItemMoved(0, 2) describes.
     */
    public void moveItem(int fromIndex, int toIndex) {
        if (toIndex == fromIndex)  {
            return;
        }
        LocationItem item = (LocationItem)items.get(fromIndex);
        items.remove(fromIndex);
        items.add(toIndex, item);
        notifyItemMoved(fromIndex, toIndex);
    }

    /**
     * Holds the focus listener that the most recently inflated row view had before focusListener
     * replaced it.
     */
    private View.OnFocusChangeListener originalFocusListener;

    /**
     * Tells the fragment first and then still calls the prior listener, so the view's own focus
     * behaviour is kept.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            fragment.onItemFocusChange(view, hasFocus);
            if (originalFocusListener != null) {
                originalFocusListener.onFocusChange(view, hasFocus);
            }
        }
    };
    
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((LocationViewHolder) holder, position);
    }

    public void bindViewHolder(@NonNull LocationViewHolder holder, int position) {
        LocationItem item = (LocationItem)items.get(position);
        // INVISIBLE rather than GONE keeps the icon's space, so labels line up whether or not a
        // row is home.
        holder.homeIcon.setVisibility(item.fixedHome ? View.VISIBLE : View.INVISIBLE);
        holder.label.setText(item.toString());
        // The click listener is set again on every bind so it refers to the item now at this
        // position.
        holder.itemView.setOnClickListener((View view) -> {
            onItemClicked(item, view);
        });
    }

    private void onItemClicked(LocationItem item, View view) {
        fragment.onLocationClicked(item);
    }

    @NonNull
    @Override
    public LocationViewHolder onCreateViewHolder( @NonNull ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.navigation_location_item, viewGroup, false);
        originalFocusListener = view.getOnFocusChangeListener();
        view.setOnFocusChangeListener(focusListener);
        LocationViewHolder holder = new LocationViewHolder(view);
        return holder;
    }

    public void removeItem(int indexOfFocused) {
        items.remove(indexOfFocused);
        notifyItemRemoved(indexOfFocused);
    }
}
