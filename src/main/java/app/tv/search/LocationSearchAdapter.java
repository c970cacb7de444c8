/*
 * Leanback row presenter that shows each search-result Row as a single text label, with no header
 * and no default select effect. createRowViewHolder inflates the item layout, and
 * initializeRowViewHolder attaches an ItemBridgeAdapter. onBindRowViewHolder sets the label from
 * the row header's name and wires the click and focus handlers, and onUnbindRowViewHolder clears
 * the bridge adapter. Clicks are reported to the holder's OnItemViewClickedListener, and focus
 * changes toggle the label's selected state.
 */
package app.tv.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.transition.TransitionHelper;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import yo.app.R;
import yo.tv.LocationSearchResultTextView;

public class LocationSearchAdapter extends RowPresenter {

	public static class LocationViewHolder extends RowPresenter.ViewHolder {
		public LocationSearchResultTextView label;
		ItemBridgeAdapter presenter;
		final LocationSearchAdapter adapter;

		public LocationViewHolder(View view, LocationSearchAdapter adapter) {
			super(view);
			label = view.findViewById(R.id.location_label);
			this.adapter = adapter;
		}

	}

	public LocationSearchAdapter() {
		// With no header presenter, RowPresenter creates no header view for the rows.
		setHeaderPresenter(null);
	}

	/**
	 * Reports the row's header item as the clicked item and passes the same holder as both item
	 * and row view holder; nothing happens when no listener is set.
	 */
	private static void onItemClick(ViewHolder holder, Row item, View v) {
		if (holder.getOnItemViewClickedListener() != null) {
			holder.getOnItemViewClickedListener().onItemClicked(holder, item.getHeaderItem(), holder, item);
		}
	}

	/**
	 * Mirrors focus onto the label's selected state, so a focused row shows its label as selected.
	 */
	private static void onItemFocusChange(ViewHolder viewHolder, View v, boolean hasFocus) {
		((LocationViewHolder)viewHolder).label.setSelected(hasFocus);
	}

	@Override
	protected void onUnbindRowViewHolder(ViewHolder viewHolder) {
		LocationViewHolder vh = (LocationViewHolder)viewHolder;
		// The presenter is created in initializeRowViewHolder, so this relies on it having run for the same holder.
		vh.presenter.clear();
		super.onUnbindRowViewHolder(viewHolder);
	}

	@Override
	protected ViewHolder createRowViewHolder(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return new LocationViewHolder(inflater.inflate(R.layout.location_search_result_item, null), this);
	}

	@Override
	public void freeze(ViewHolder holder, boolean selected) {
	}

	@Override
	protected void initializeRowViewHolder(ViewHolder viewHolder) {
		super.initializeRowViewHolder(viewHolder);
		LocationViewHolder locationViewHolder = (LocationViewHolder) viewHolder;
		locationViewHolder.presenter = new ItemPresenter(locationViewHolder);
	}

	@Override
	public final boolean isUsingDefaultSelectEffect() {
		// Returning false, together with the empty onSelectLevelChanged, means RowPresenter
		// applies no visual change on selection.
		return false;
	}

	@Override
	protected void onBindRowViewHolder(ViewHolder v, Object item_) {
		super.onBindRowViewHolder(v, item_);
		final Row item = (Row) item_;
		final LocationViewHolder holder = (LocationViewHolder) v;
		holder.label.setText(item.getHeaderItem().getName());

		// The listeners are set again on every bind and replace those of whichever row the view
		// showed before.
		v.view.setOnClickListener( view -> onItemClick(v, item, view));

		v.view.setOnFocusChangeListener((view, hasFocus) -> {
			onItemFocusChange(v, view, hasFocus);
		});
	}

	@Override
	protected void onSelectLevelChanged(ViewHolder viewHolder) {
	}

	class ItemPresenter extends ItemBridgeAdapter {
		LocationViewHolder holder;
		ItemPresenter(LocationViewHolder vh) {
			holder = vh;
		}

		@Override
		public void onAddPresenter(Presenter model, int eventType) {
		}

		@Override
		public void onAttachedToWindow(ItemBridgeAdapter.ViewHolder vh) {
			holder.syncActivatedStatus(vh.itemView);
		}

		@Override
		public void onBind(ItemBridgeAdapter.ViewHolder vh) {
			// The listener is checked at bind time and again at click time, since it may be
			// removed after the view is bound.
			if (holder.getOnItemViewClickedListener() != null) {
				vh.getViewHolder().view
					.setOnClickListener( (view) -> {
						if (holder.getOnItemViewClickedListener() != null) {
							// Reports the inner item with the row holder and its row, unlike the
							// row-level click, which reports the header item.
							holder.getOnItemViewClickedListener().onItemClicked(vh.getViewHolder(), vh.getItem(), holder,  holder.getRow());
						}
					});
			}
		}

		@Override
		protected void onCreate(ItemBridgeAdapter.ViewHolder vh) {
			View view = vh.itemView;
			if (view instanceof ViewGroup) {
				// Marks the item view as a transition group, so transitions move it as one unit
				// instead of animating its children separately.
				TransitionHelper.setTransitionGroup((ViewGroup) view, true);
			}
		}

		@Override
		public void onUnbind(ItemBridgeAdapter.ViewHolder vh) {
		}
	}

}
