/*
 * Drawable resource ids from R gathered in public static, non-final fields, so each can be
 * reassigned at runtime; most field names mirror the resource names.
 */
package app.thumbnail2;

import yo.app.R;

public abstract class DrawableIds {
	/**
	 * Backgrounds, logos and small icons, each referenced under its resource name.
	 */
	public static int bottomBgndBackDay = R.drawable.bottom_bgnd_back_day;
	public static int call45x47 = R.drawable.call_45x47;
	public static int closeLogo1002x208 = R.drawable.close_logo_1002x208;
	public static int closeLogo501x104 = R.drawable.close_logo_501x104;
	public static int coupon = R.drawable.coupon;
	/**
	 * Numbered drawable ids, kept under their resource names.
	 */
	public static int drawableId3 = R.drawable.drawable_id3;
	public static int drawableId4 = R.drawable.drawable_id4;
	public static int drawableId5 = R.drawable.drawable_id5;
	public static int drawableId9 = R.drawable.drawable_id9;
	public static int drawableId10 = R.drawable.drawable_id10;
	public static int drawableId12 = R.drawable.drawable_id12;
	public static int icArrowRightGray20dp = R.drawable.ic_arrow_right_gray_20dp;
	public static int icArrowRightLgray24x32 = R.drawable.ic_arrow_right_lgray_24x32;
	public static int icArrowRightLlgray10x12 = R.drawable.ic_arrow_right_llgray_10x12;
	public static int icArrowRightOrange22dp = R.drawable.ic_arrow_right_orange_22dp;
	public static int icArrowRightWhite24x32 = R.drawable.ic_arrow_right_white_24x32;
	public static int icBottomBgndBackTablet = R.drawable.ic_bottom_bgnd_back_tablet;
	public static int icNavBackWhite24dp = R.drawable.ic_nav_back_white_24dp;
	public static int icNavHomeWhite24dp = R.drawable.ic_nav_home_white_24dp;
	public static int icNavOptionsWhite24dp = R.drawable.ic_nav_options_white_24dp;
	public static int icUndoGray18x20 = R.drawable.ic_undo_gray_18x20;
	public static int landscapePlaceholder = R.drawable.landscape_placeholder;
	/**
	 * These four comment-action icons use field names that differ from the resource names they
	 * point to.
	 */
	public static int replyIcon = R.drawable.ic_comment_reply;
	public static int reportIcon = R.drawable.ic_outline_report_24;
	public static int blockIcon = R.drawable.ic_comment_block;
	public static int shadowBanIcon = R.drawable.ic_comment_shadow_ban;
	/**
	 * The three add-menu slots, in order, point at the camera, add-photos and browse-landscape
	 * drawables.
	 */
	public static int firstAddMenuIcon = R.drawable.ic_add_camera;
	public static int secondAddMenuIcon = R.drawable.ic_add_photos;
	public static int thirdAddMenuIcon = R.drawable.ic_browse_landscape;
	public static int add = R.drawable.ic_add;
	/**
	 * Each of these six fields points at the drawable that carries the same number in its name;
	 * nothing here interprets the numbers.
	 */
	public static int action268435456Icon = R.drawable.action268435456_icon;
	public static int action16777216Icon = R.drawable.action16777216_icon;
	public static int action1048576Icon = R.drawable.action1048576_icon;
	public static int action65536Icon = R.drawable.action65536_icon;
	public static int action256Icon = R.drawable.action256_icon;
	public static int action1Icon = R.drawable.action1_icon;
}
