/*
 * Passes the egg and landscape view straight to EggSign, adding no behavior.
 */
package ocean

import app.easteregg.EggSign
import landscape2.LandscapeView3
import yo.lib.mp.model.landscape.eggHunt.Egg

class EggActor(egg: Egg, landscapeView: LandscapeView3): EggSign(egg, landscapeView) {

}
