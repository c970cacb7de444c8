package app.village;

import app.landscape.widgets.DecorSprite;
import landscape2.LandscapePart;

/**
 * Shop lot: a gate followed by a tree and a fruit stall.
 */
public final class ShopLot extends LandscapePart {

  public final Gate theGate;

  public ShopLot() {
    super(null, null);
    theGate = new Gate("shop", 245f);

    addChild(theGate);
    // The gate's enabled state is copied from the lot once, at construction.
    theGate.setEnabled(isEnabled());

    addChild(new DecorSprite("orangeTree", 245f));
    addChild(new DecorSprite("fruitStall", 245f));
  }
}
