package app.tv.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.b1_2;
import androidx.leanback.widget.h0_2;
import androidx.leanback.widget.t0_2;
import androidx.leanback.widget.y0_2;

import yo.app.R;
import yo.tv.LocationSearchResultTextView;

/**
 * Presents location search results as single text rows with their own click and focus handling.
 */
public class LocationSearchAdapter extends b1_2 {

	public static class LocationViewHolder extends b1_2.b_2 {
		public LocationSearchResultTextView label;
		h0_2 presenter;
		final LocationSearchAdapter adapter;

		public LocationViewHolder(View view, LocationSearchAdapter adapter) {
			super(view);
			// The label is looked up once per holder and reused on every bind.
			label = view.findViewById(R.id.location_label);
			this.adapter = adapter;
		}

	}

	public LocationSearchAdapter() {
		C(null);
	}

	/**
	 * Clicks are forwarded only while a listener is set; otherwise they are ignored.
	 */
	private static void onItemClick(b_2 view, y0_2 item, View v) {
		if (view.c() != null) {
			view.c().a(view, item.a(), view, item);
		}
	}

	private static void onItemFocusChange(b_2 viewHolder, View v, boolean hasFocus) {
		((LocationViewHolder)viewHolder).label.setSelected(hasFocus);
	}

	@Override
	protected void A(b_2 viewHolder) {
		LocationViewHolder vh = (LocationViewHolder)viewHolder;
		// The presenter is created in p, so this relies on p having run for the same holder.
		vh.presenter.g();
		super.A(viewHolder);
	}

	@Override
	protected b_2 i(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null parent, the root's layout_* attributes are not applied at inflate time.
		final LocationViewHolder vh = new LocationViewHolder(inflater.inflate(R.layout.location_search_result_item, null), this);
		return vh;
	}

	@Override
	public void k(b_2 holder, boolean selected) {
	}

	@Override
	protected void p(b_2 viewHolder) {
		super.p(viewHolder);
		LocationViewHolder locationViewHolder = (LocationViewHolder) viewHolder;
		// One presenter per holder, created after the superclass setup.
		locationViewHolder.presenter = new ItemPresenter(locationViewHolder);
	}

	@Override
	public final boolean r() {
		return false;
	}

	@Override
	protected void u(b_2 v, Object item_) {
		super.u(v, item_);
		final y0_2 item = (y0_2) item_;
		final LocationViewHolder holder = (LocationViewHolder) v;
		// Text is set on every bind because holders are reused for other items.
		holder.label.setText(item.a().c());

		// Listeners are replaced on each bind so they refer to the current item, not an earlier
		// one.
		v.a.setOnClickListener( view -> onItemClick(v, item, view));

		v.a.setOnFocusChangeListener((view, hasFocus) -> {
			onItemFocusChange(v, view, hasFocus);
		});
	}

	@Override
	protected void z(b_2 viewHolder) {
	}

	/**
	 * Tied to the holder it was created for.
	 */
	class ItemPresenter extends h0_2 {
		LocationViewHolder holder;
		ItemPresenter(LocationViewHolder vh) {
			holder = vh;
		}

		@Override
		public void i(t0_2 model, int eventType) {
		}

		@Override
		public void j(d_2 vh) {
			holder.m(vh.itemView);
		}

		@Override
		public void k(h0_2.d_2 vh) {
			// The listener is attached only if one is set now; it is checked again at click time
			// because it may be cleared later.
			if (holder.c() != null) {
				vh.f().a
					.setOnClickListener( (view) -> {
						if (holder.c() != null) {
							holder.c().a(vh.f(), vh.d(), holder,  holder.f());
						}
					});
			}
		}

		@Override
		protected void l(h0_2.d_2 vh) {
			View view = vh.itemView;
			if (view instanceof ViewGroup) {
				androidx.leanback.transition.d_2.s((ViewGroup) view, true);
			}
		}

		@Override
		public void n(h0_2.d_2 vh) {
		}
	}

}
