/*
 * Holds the display data for one promo item: title, description, visibility, icon and background
 * actions, plus a Kotlin one-argument function as its source. Subclasses implement refresh to
 * update these values.
 */
package promo;

import kotlin.jvm.functions.Function1;

public abstract class WidgetItem {
	private String title;
	private String description;
	/**
	 * Starts as true.
	 */
	private boolean visible = true;
	private PromoAction icon;
	private PromoAction background;
	/**
	 * A Kotlin one-argument function, stored and returned as given; it is never called here.
	 */
	private Function1 source;

	public abstract void refresh();

	public final boolean isVisible() {
		return this.visible;
	}

	public final String getDescription() {
		return this.description;
	}

	public final Function1 getSource() {
		return this.source;
	}

	public final PromoAction getIcon() {
		return this.icon;
	}

	public final PromoAction getBackground() {
		return this.background;
	}

	public final String getTitle() {
		return this.title;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final void setSource(Function1 source) {
		this.source = source;
	}

	public final void setIcon(PromoAction icon) {
		this.icon = icon;
	}

	public final void setTitle(String title) {
		this.title = title;
	}
}
