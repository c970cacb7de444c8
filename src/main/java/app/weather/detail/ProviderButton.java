/*
 * Weather detail part that shows the name of the provider behind the last long-term forecast as
 * the label of a transparent button. The constructor builds the button scaled to the current
 * stage's UI scale. createViews applies the inspector's font, and updateValues refreshes the label
 * text and re-runs layout.
 */
package app.weather.detail;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.PixiStage;

import app.ui4.UiButton;

import yo.lib.mp.model.weather.WeatherUtil;

public final class ProviderButton extends WeatherPart {
    private final UiButton button;

    public ProviderButton() {
        float scale = PixiStage.Companion.current().getUiManager().getScale();

        button = new UiButton();
        button.setName("RsButtonTransparent");
        button.initialize();
        button.setConsumesMotion(true);
        button.setIconAlign(0);

        button.setAlphaKey("alpha");
        button.setColorKey("color");
        button.setPadding(scale);
        button.setMinHeight(0);
        button.setMinWidth(0);
        // Content height is 50 times the UI scale, for example 100 at scale 2.
        button.contentHeight = 50 * scale;
    }

    @Override
    public void disposeViews() {
    }

    @Override
    public DisplayObject getView() {
        return button;
    }

    @Override
    public void createViews() {
        button.setFontStyle(getInspector().getFontStyle());
    }

    @Override
    public void updateValues() {
        String providerId = getInspector().momentModel.location.weather.forecast.getLastResponseLongtermProviderId();
        // A missing provider id is formatted as "default".
        if (providerId == null) {
            providerId = "default";
        }
        String providerName = WeatherUtil.formatForecastProvider(providerId);
        button.ensureLabel().setText(providerName);
        // Invalidates and then validates so that the new label text is laid out.
        button.invalidate();
        button.validateLayout();
    }
}
