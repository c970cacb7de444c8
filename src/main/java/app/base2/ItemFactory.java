/*
 * Abstract hook that builds a landscape info object from an id.
 */
package app.base2;

import yo.lib.mp.model.landscape.LandscapeInfo;

public abstract class ItemFactory {
    public abstract LandscapeInfo createItem(String id);
}
