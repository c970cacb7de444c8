/*
 * Shows the current location's title in a text label that reappears whenever the title changes and
 * hides again when a single-shot timer fires. The constructor subscribes to location changes and
 * timer ticks, and doDispose removes both subscriptions and disposes the timer, so it must run
 * before the widget is discarded. On every location change that arrives outside rendering, the
 * host's layout is invalidated.
 */
package yo.wallpaper.view;

import app.layout.Layout;
import app.layout.VerticalLayout;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.ObjectEventListener;
import rs.lib.mp.ui.LayoutContainer;
import app.text2.TextField;
import app.text2.TextFieldFactory;
import app.time.Timer;
import app.image.Checks;
import app.ui4.ControlValidator;
import yo.lib.mp.model.location.Location;

public class LocationInfoWidget extends LayoutContainer {

	private BaseWallpaperView host;
	private Timer timer;
	public TextField label;
	/**
	 * Reacts to the model's location change events.
	 */
	private ObjectEventListener locationListener = new ObjectEventListener() {

		@Override
		public void onEvent (Object event) {
			handleLocationChange((Event)event);
		}

		public void handleLocationChange(Event event) {
			Location location = LocationInfoWidget.this.host.getEngine().model.getLocation();
			location.getId();
			// Ignores changes that arrive while the stage renderer is drawing, so the label and
			// layout are left untouched during a frame.
			if (LocationInfoWidget.this.getStage().getRenderer().isRendering()) {
				return;
			}
			// A location without info is treated as an error, and the message includes both ids.
			if (location.getInfo() == null) {
				throw new RuntimeException("locataion.getInfo() is null, id=" + location.getId() + ", resolvedId=" + location.getResolvedId());
			}
			String title = location.getInfo().formatTitle();
			// Only a changed title shows the label again, restyles it and restarts the two-second
			// hide timer; an unchanged title leaves the timer running.
			if (!Checks.equalsSafe(LocationInfoWidget.this.label.getText(), title)) {
				LocationInfoWidget.this.label.setText(title);
				LocationInfoWidget.this.label.setVisible(true);
				LocationInfoWidget.this.applyStyle();
				LocationInfoWidget.this.invalidate();
				LocationInfoWidget.this.timer.reset();
				LocationInfoWidget.this.timer.start();
			}
			LocationInfoWidget.this.host.invalidateLayout();
		}

	};

	/**
	 * Hides the label when the single-shot timer fires.
	 */
	private final ObjectEventListener timerListener = new ObjectEventListener() {

		@Override
		public void onEvent(Object event) {
			handleTimer((Timer)event);
		}

		public void handleTimer (Timer timer) {
			LocationInfoWidget.this.label.setVisible(false);
		}

	};

	public LocationInfoWidget(BaseWallpaperView host) {
		// The layout comes from a static helper because the super call cannot use instance
		// members.
		super(createRenderer());
		this.host = host;

		this.label = TextFieldFactory.INSTANCE.createTextField(host.getStage().getUiManager().getRoot().getTextFontStyle());
		this.label.setText("");
		addChild(this.label);

		// single-shot timer that hides the label after two seconds
		this.timer = new Timer(2000, 1);
		this.timer.onTick.add(this.timerListener);
		host.getEngine().model.getLocation().onChange.add(this.locationListener);
	}

	private static Layout createRenderer() {
		return new VerticalLayout();
	}

	/**
	 * Takes the color and alpha from the stage's UI manager properties; does nothing while the
	 * widget has no stage.
	 */
	private void applyStyle() {
		if (getStage() == null) return;
		ControlValidator validator = getStage().getUiManager();
		int color = validator.getIntProperty("color");
		float alpha = validator.getFloatProperty("alpha");

		this.label.setColor(color);
		this.label.setAlpha(alpha);
	}

	@Override
	protected void doDispose() {
		this.host.getEngine().model.getLocation().onChange.remove(this.locationListener);
		this.timer.onTick.remove(this.timerListener);
		this.timer.dispose();
		this.timer = null;
	}
}
