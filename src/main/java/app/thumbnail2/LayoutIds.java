/*
 * Layout resource ids from R held in public static, non-final fields, mapping camel-case field
 * names onto layout resources with matching snake-case names.
 */
package app.thumbnail2;

import yo.app.R;

public abstract class LayoutIds {
	public static int cover = R.layout.cover;
	public static int serverInfo = R.layout.server_info;
	public static int landscapeCard = R.layout.landscape_card;
	public static int landscapeCardActivity = R.layout.landscape_card_activity;
	/**
	 * Layouts named after Android size qualifiers; here they are ordinary layout ids, not
	 * qualifier folders.
	 */
	public static int androidH120Dp = R.layout.android_h120_dp;
	public static int androidH280Dp = R.layout.android_h280_dp;
	public static int androidL240Dp = R.layout.android_l240_dp;
	public static int androidShortAction = R.layout.android_short_action;
	public static int androidSw360Dp = R.layout.android_sw360_dp;
	public static int androidSw360DpL240dp = R.layout.android_sw360_dp_l240dp;
	public static int androidW280Dp = R.layout.android_w280_dp;
	public static int androidW320Dp = R.layout.android_w320_dp;
	public static int androidW320DpL245dp = R.layout.android_w320_dp_l245dp;
	public static int androidW320DpL255dp = R.layout.android_w320_dp_l255dp;
	public static int androidW360Dp = R.layout.android_w360_dp;
	public static int androidW417Dp = R.layout.android_w417_dp;
	public static int androidW598Dp = R.layout.android_w598_dp;
	public static int cancelApplyEditContainer = R.layout.cancel_apply_edit_container;
	public static int mapIconLayer = R.layout.map_icon_layer;
	public static int placeholderItem = R.layout.placeholder_item;
	/**
	 * A cover container with separate portrait and landscape variants; choosing between them is
	 * left to the code that reads these fields.
	 */
	public static int coverContainer = R.layout.cover_container;
	public static int coverPortrait = R.layout.cover_portrait;
	public static int coverLandscape = R.layout.cover_landscape;
	public static int dialogView = R.layout.dialog_view;
	public static int categoryActions = R.layout.category_actions;
	/**
	 * layoutId13 keeps the numbered resource name.
	 */
	public static int layoutId13 = R.layout.layout_id13;
	/**
	 * Item layouts for a category strip: a landscape, a create-landscape entry and a
	 * random-category entry.
	 */
	public static int stripCategoryItem = R.layout.strip_category_item;
	public static int landscapeItem = R.layout.landscape_item;
	public static int createLandscapeItem = R.layout.create_landscape_item;
	public static int randomCategoryItem = R.layout.random_category_item;
}
