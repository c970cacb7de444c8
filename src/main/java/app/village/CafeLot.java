/*
 * Builds the cafe lot. The constructor creates a GarlandHouse, adds it as the first child and
 * copies the lot's enabled state onto it once, then adds six decor sprites in a fixed order, all
 * with the same 245f.
 */
package app.village;

import app.landscape.widgets.DecorSprite;
import landscape2.LandscapePart;

public final class CafeLot extends LandscapePart {

  /**
   * Public and not final, so other code can reassign it after construction.
   */
  public GarlandHouse theGarlandHouse;

  public CafeLot() {
    super(null, null);
    theGarlandHouse = new GarlandHouse("cafe", 245f);

    addChild(theGarlandHouse);
    theGarlandHouse.setEnabled(isEnabled());

    addChild(new DecorSprite("cafeChair1", 245f));
    addChild(new DecorSprite("cafeChair2", 245f));
    addChild(new DecorSprite("cafeTable1", 245f));
    addChild(new DecorSprite("cafeChair3", 245f));
    addChild(new DecorSprite("cafeChair4", 245f));
    addChild(new DecorSprite("cafeTable2", 245f));
  }
}
