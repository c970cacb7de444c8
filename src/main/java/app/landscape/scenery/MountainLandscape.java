/*
 * Builds one interactive DecorSprite per entry of MountainHeights, in array order, and adds each
 * to this landscape part.
 */
package app.landscape.scenery;

import app.landscape.widgets.DecorSprite;

import landscape2.LandscapePart;

public final class MountainLandscape extends LandscapePart {
    public MountainLandscape() {
        super(null, null);
        float[] mountainHeights = MountainHeights.getMountainHeights();
        int mountainNumber = 0;

        int length = mountainHeights.length;
        int heightIndex = 0;
        while (heightIndex < length) {
            float heightRatio = mountainHeights[heightIndex];
            heightIndex++;
            mountainNumber++;
            // mountainNumber is incremented before use, so names run from mountain1 to mountain8
            // for the eight heights; the first sprite is mountain1 with value 1000.
            String name = "mountain" + mountainNumber;
            DecorSprite sprite = new DecorSprite(name, heightRatio);
            sprite.interactive = true;
            sprite.setScale4(heightRatio / 1.0f);
            addChild2(sprite);
        }
    }
}
