/*
 * Supplies rows for an overflow menu list, building each row from a MenuItem2 whose kind selects
 * both the layout and the recycling view type. Kind 1 inflates a separator, kind 3 a
 * purchase-style row, and any other kind the standard row. Only kinds 0, 3 and 4 are then filled
 * with title, summary, colors, ad mark and icon or emoji. The list and activity are fixed at
 * construction, and the inflater comes from the activity.
 */
package app.debug;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.activity.MenuItem2;

import app.android.DrawableUtils;
import app.resources2.ColorIds;

import i18n.Strings;

import app.telemetry.CrashReporting;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.ui.AndroidImages;

public class OverflowMenuAdapter extends BaseAdapter {
	private final List items;
	private final Activity activity;
	private LayoutInflater inflater;

	public OverflowMenuAdapter(Activity activity, List items) {
		this.activity = activity;
		this.items = items;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		MenuItem2 item = (MenuItem2)items.get(position);
		return item.kind;
	}

	/**
	 * A list view accepts view types only from 0 to this count minus one, so every item kind must
	 * lie between 0 and 4 for rows to be recycled.
	 */
	@Override
	public int getViewTypeCount() {
		return 5;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		MenuItem2 item = (MenuItem2)items.get(position);
		// A recycled view is reused as is; because getItemViewType returns the kind, any
		// convertView comes from a row of the same kind.
		if (view == null) {
			view = inflateItemView(parent, item.kind);
		}
		if (this.activity == null) {
			CrashReporting.Companion.log(new RuntimeException("Activity null"));
			return view;
		}
		switch (item.kind) {
			case 0:
			case 3:
			case 4:
				// continue
				break;
			default:
				return view;
		}
		TextView titleTextView = (TextView)view.findViewById(R.id.title);
		TextView summaryTextView = (TextView)view.findViewById(R.id.summary);
		ImageView iconView = (ImageView)view.findViewById(R.id.icon);
		TextView emojiTextView = (TextView)view.findViewById(R.id.emoji);
		// A value of -1 from either time getter means no override; any other value is cast to int
		// and used as a color.
		if (item.getEndTime() != -1) {
			view.setBackgroundColor((int) item.getEndTime());
		}
		if (item.getStartTime() != -1) {
			titleTextView.setTextColor((int) item.getStartTime());
		}
		if (item.saleMode) {
			titleTextView.setTypeface(null, Typeface.BOLD);
		}
		titleTextView.setText(item.title);
		if (summaryTextView != null) {
			summaryTextView.setText(item.badge);
		}
		boolean adFlag;
		if (item.id == "notification") {
			boolean notificationIsAd = !YoModel.remoteConfig.getBoolean("overflow_notification_not_ad");
			adFlag = notificationIsAd;
		}
		else {
			adFlag = false;
		}
		if (item.kind == 3 || adFlag) {
			TextView adMarkView = view.findViewById(R.id.ad_mark);
			if (adMarkView != null) {
				String adText = Strings.translate("Advertising");
				// When translation returns the English key unchanged, the shorter label Ad is
				// shown instead.
				if ("Advertising".equals(adText)) {
					adText = "Ad";
				}
				adMarkView.setText(adText);
			}
		}
		iconView.setVisibility(item.emoji != null ? View.GONE : View.VISIBLE);
		if (emojiTextView != null) {
			emojiTextView.setVisibility(item.emoji != null ? View.VISIBLE : View.GONE);
		}
		if (item.iconName != null) {
			int resourceId = AndroidImages.INSTANCE.get(item.iconName);
			// Highlighted items, non-zero kinds and the test and notification ids keep the icon's
			// own colors; other items get the icon tinted with color02.
			if (item.highlighted || item.kind != 0 || item.id == "test" || item.id == "notification") {
				iconView.setImageResource(resourceId);
			}
			else {
				Drawable tintedIcon = DrawableUtils.getTintedDrawableFromColorRes(this.activity, resourceId, ColorIds.color02);
				iconView.setImageDrawable(tintedIcon);
			}
		} else if (item.emoji != null && emojiTextView != null) {
			emojiTextView.setText(item.emoji);
		} else {
			iconView.setImageDrawable(null);
		}

		return view;
	}

	private View inflateItemView(ViewGroup parent, int kind) {
		View view = null;
		switch (kind) {
			case 1:
				view = inflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
				break;
			case 3:
				view = inflater.inflate(R.layout.buy_unlimited_menu_list_item, parent, false);
				break;
			case 4:
				view = inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
				break;
			case 0:
				view = inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
				break;
			default:
				view = inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
				break;
		}

		return view;
	}
}
