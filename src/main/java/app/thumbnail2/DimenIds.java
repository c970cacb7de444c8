/*
 * Dimension resource ids from R held in public static fields; the fields are not final, so any
 * code may reassign one before it is read.
 */
package app.thumbnail2;

import yo.app.R;

public abstract class DimenIds {
	public static int commentItemHeight = R.dimen.comment_item_height;
	public static int classLinkTextSize = R.dimen.class_link_text_size;
	public static int biggerTextSize = R.dimen.bigger_text_size;
	public static int thumbnail5TitleH = R.dimen.thumbnail5_title_h;
	public static int titlePadding = R.dimen.title_padding;
	public static int headerHeight = R.dimen.header_height;
	public static int thumbnailSize = R.dimen.thumbnail_size;
	public static int thumbnailCropSize = R.dimen.thumbnail_crop;
}
