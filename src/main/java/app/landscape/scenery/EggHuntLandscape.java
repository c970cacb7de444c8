/*
 * Landscape part that, once attached, places two EggSign markers for eggs 13 and 14 of the
 * context's egg hunt model into its container, each at a fixed world position and scaled by the
 * part's scale factor.
 */
package app.landscape.scenery;

import yo.lib.mp.model.landscape.eggHunt.Egg;
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel;

import landscape2.LandscapePart;

import app.easteregg.EggSign;

import rs.lib.mp.pixi.DisplayObjectContainer;

public final class EggHuntLandscape extends LandscapePart {
    public EggHuntLandscape() {
        super(null, null);
    }

    @Override
    protected void onAttachSetup() {
        EggHuntModel eggHuntModel = getContext2().eggHunt;
        float scale = getScaleFactor();
        DisplayObjectContainer container = getContainer();
        Egg egg0 = eggHuntModel.getEgg(13);
        EggSign eggSign0 = new EggSign(egg0, getRequiredContext());
        eggSign0.setWorldPosition2(container, 1143.9f, 643.69995f);
        eggSign0.setScale(0.65f * scale);
        eggSign0.setDistanceMeters(169.0f);
        // Pseudo-Z is the sign's distance in meters times the view's pixels per meter, so with 2
        // pixels per meter 169 m gives 338; reading getDistanceMeters back relies on
        // setDistanceMeters having run first.
        eggSign0.setPseudoZ(eggSign0.getDistanceMeters() * getRequiredContext().getViewInfo().pixelsPerMeter);
        container.addChild(eggSign0);
        Egg egg1 = eggHuntModel.getEgg(14);
        EggSign eggSign1 = new EggSign(egg1, getRequiredContext());
        eggSign1.setWorldPosition2(container, 850.4f, 604.55005f);
        eggSign1.setScale(scale * 0.55f);
        eggSign1.setDistanceMeters(169.0f);
        eggSign1.setPseudoZ(eggSign1.getDistanceMeters() * getRequiredContext().getViewInfo().pixelsPerMeter);
        container.addChild(eggSign1);
    }

    @Override
    protected void onDetach() {
    }
}
