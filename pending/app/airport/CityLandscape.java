package app.airport;

import app.balloon.BalloonFiesta;
import landscape2.LandscapePart;

public final class CityLandscape extends LandscapePart {

    public CityLandscape() {
        super("city_mc", null, 2, null);

        addChild2(new GrandpaController("tvTower_mc"));
        addChild2(new GrandpaController("radioTower_mc"));
        addChild2(new BackgroundController());
        addChild2(new Avenue());
        addChild2(new JsonErrorMapper());
        addChild2(new CycleController());
    }

    @Override
    protected void onStart() {
        // The balloon part is added in onStart rather than the constructor.
        BalloonFiesta fiesta = new BalloonFiesta("balloons_mc", "kupchino_mc");
        // 796 is in unscaled units and is multiplied by the current scale factor.
        fiesta.setTargetX(796 * getScaleFactor());
        addChild2(fiesta);
    }
}
