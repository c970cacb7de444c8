/*
 * Creates a non-interactive ClassicInspector, with its skin shown, as the wallpaper background
 * from the holder's moment model, and keeps the latest one.
 */
package yo.wallpaper.view;

import app.weather.detail.ClassicInspector;
import app.main.MomentModelHolder;

public class InspectorController {
	private MomentModelHolder model;
	private ClassicInspector background;

	public InspectorController(MomentModelHolder model) {
		super();
		this.model = model;
	}

	/**
	 * Each call builds a new inspector and replaces the stored one, so getBackground returns null
	 * until this has run.
	 */
	public ClassicInspector createBackground () {
		this.background = new ClassicInspector(model.getMomentModel());
		this.background.setName("background");
		this.background.setSkinVisible(true);
		this.background.setInteractive(false);
		return this.background;
	}

	public ClassicInspector getBackground() {
		return this.background;
	}

}
