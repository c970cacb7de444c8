package app.common;

import yo.app.R;

/**
 * View ids shared by several layouts.
 */
public abstract class CommonViewIds {
	public static int progress = R.id.progress;
}
