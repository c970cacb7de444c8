/*
 * Creates a PhoneInspector as a non-interactive wallpaper background from the holder's moment
 * model, with font styling off and invalidation on resize, and keeps the latest one.
 */
package yo.wallpaper.view;

import app.inspector.PhoneInspector;
import app.main.MomentModelHolder;

public class SpriteBackgroundProvider {
	private MomentModelHolder model;
	private PhoneInspector background;

	public SpriteBackgroundProvider(MomentModelHolder model) {
		super();
		this.model = model;
	}

	/**
	 * Each call replaces the stored inspector with a new one, so getBackground returns null until
	 * this has run.
	 */
	public PhoneInspector createBackground () {
		this.background = new PhoneInspector(model.getMomentModel());
		this.background.setName("background");
		this.background.invalidateOnResize = true;
		this.background.setInteractive(false);
		this.background.setFontStyleEnabled(false);
		return this.background;
	}

	public PhoneInspector getBackground() {
		return this.background;
	}

}
