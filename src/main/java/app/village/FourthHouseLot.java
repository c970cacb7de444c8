/*
 * Builds a lot holding one PlainHouse, added first with the lot's enabled state copied at
 * construction, followed by three decor sprites, each given 245f.
 */
package app.village;

import app.landscape.widgets.DecorSprite;
import landscape2.LandscapePart;

public final class FourthHouseLot extends LandscapePart {

  public PlainHouse thePlainHouse;

  public FourthHouseLot() {
    super(null, null);
    thePlainHouse = new PlainHouse("first_line_house_4", 245f);

    addChild(thePlainHouse);
    thePlainHouse.setEnabled(isEnabled());

    addChild(new DecorSprite("signForSale", 245f));
    addChild(new DecorSprite("fence10", 245f));
    addChild(new DecorSprite("fence11", 245f));
  }
}
