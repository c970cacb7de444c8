/*
 * Node of a parent-linked tree that holds a point (x, y) and a StreetBase slot. Building a node
 * with a non-null parent appends it to that parent's private children list, so children keep their
 * creation order. A null parent makes a root, and only upward walks through getParent are exposed.
 */
package app.street;

import java.util.ArrayList;

public final class SearchNode {

    private float x;
    private float y;
    private StreetBase slot;

    private SearchNode parent;
    private ArrayList children;

    public SearchNode(SearchNode parent) {
        this.parent = parent;
        children = new ArrayList();

        SearchNode parentNode = this.parent;
        if (parentNode != null) {
            if (parentNode.children != null) {
                parentNode.children.add(this);
            }
        }
    }

    public final float getX() {
        return this.x;
    }

    public final void setX(float x) {
        this.x = x;
    }

    public final float getY() {
        return this.y;
    }

    public final void setY(float y) {
        this.y = y;
    }

    public final StreetBase getSlot() {
        return this.slot;
    }

    public final void setSlot(StreetBase streetBase) {
        this.slot = streetBase;
    }

    public final SearchNode getParent() {
        return this.parent;
    }
}
