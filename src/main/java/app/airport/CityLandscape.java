/*
 * Builds the city part of the landscape: the constructor adds tower, district and ramp-light
 * children under "city_mc", and onStart then adds a balloon fiesta.
 */
package app.airport;

import app.balloon.BalloonFiesta;
import landscape2.LandscapePart;

public final class CityLandscape extends LandscapePart {

    public CityLandscape() {
        super("city_mc", null);

        addChild2(new TowerLightsLandscape("tvTower_mc"));
        addChild2(new TowerLightsLandscape("radioTower_mc"));
        addChild2(new DowntownLevel());
        addChild2(new KupchinoScene());
        addChild2(new OzerkiLandscape());
        addChild2(new RampLightsLandscape());
    }

    @Override
    protected void onStart() {
        BalloonFiesta fiesta = new BalloonFiesta("balloons_mc", "kupchino_mc");
        // The target x is 796 times the part's scale factor, so a factor of 2 gives 1592.
        fiesta.setTargetX(796 * getScaleFactor());
        addChild2(fiesta);
    }
}
