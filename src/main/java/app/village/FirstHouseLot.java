/*
 * Builds the first house lot. The constructor creates a CornerHouse, adds it as the first child
 * and copies the lot's enabled state to it, then adds nine decor sprites, all given the same 245f
 * as the house.
 */
package app.village;

import app.landscape.widgets.DecorSprite;
import landscape2.LandscapePart;

public final class FirstHouseLot extends LandscapePart {

  public final CornerHouse theCornerHouse;

  public FirstHouseLot() {
    super(null, null);
    theCornerHouse = new CornerHouse("first_line_house_1", 245f);

    addChild(theCornerHouse);
    // isEnabled() is read only once, here; this constructor does not copy any later change.
    theCornerHouse.setEnabled(isEnabled());

    addChild(new DecorSprite("bush1", 245f));
    addChild(new DecorSprite("bush3", 245f));
    addChild(new DecorSprite("fence1", 245f));
    addChild(new DecorSprite("thuya1", 245f));
    addChild(new DecorSprite("thuya2", 245f));
    addChild(new DecorSprite("thuya3", 245f));
    addChild(new DecorSprite("thuya7", 245f));
    addChild(new DecorSprite("thuya8", 245f));
    addChild(new DecorSprite("thuya9", 245f));
  }
}
