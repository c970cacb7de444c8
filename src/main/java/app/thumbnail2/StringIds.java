/*
 * Text resource ids in static fields; stringId2 holds an R.menu id, not a string.
 */
package app.thumbnail2;

import yo.app.R;

public abstract class StringIds {
	public static int coFounderRole = R.string.co_founder_role;
	public static int premiumOptionsTitle = R.string.premium_options_title;
	public static int stringId2 = R.menu.string_id2;
}
