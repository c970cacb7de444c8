package app.village;

import app.landscape.widgets.DecorSprite;
import landscape2.LandscapePart;

/**
 * Shop lot: the shop (the ladybug house) followed by a tree and a fruit stall.
 */
public final class ShopLot extends LandscapePart {

  public final LadybugScene theGate;

  public ShopLot() {
    super(null, null);
    theGate = new LadybugScene("shop", 245f);

    addChild(theGate);
    // The shop's enabled state is copied from the lot once, at construction.
    theGate.setEnabled(isEnabled());

    addChild(new DecorSprite("orangeTree", 245f));
    addChild(new DecorSprite("fruitStall", 245f));
  }
}
