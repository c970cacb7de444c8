/*
 * Street piece whose x varies linearly with depth z, from x1 at z2 to x2 at z1. The sizes shift
 * the line for side variants, and locations holds road items stored by setRoadItems.
 */
package app.street;

import java.util.List;

public final class Avenue extends StreetBase {

    private float sizeX;
    private float sizeY;
    private List<StreetLocation> locations;

    public Avenue(float x1, float x2, float sizeX, float sizeY, float z2, float z1) {
        super(x1, x2, z2, z1);
        this.sizeX = sizeX;
        this.sizeY = sizeY;
    }

    public final float evaluate(float z) { 
        return interpolate(z, -1);
    }

    /**
     * Variant 3 adds a quarter of sizeX to the start and a quarter of sizeY to the end, variant 4
     * subtracts them, and any other value leaves the line unshifted. Example with x1=0, x2=10,
     * z2=0, z1=10, sizeX=4, sizeY=8, z=5: plain gives 5, variant 3 gives 1+5*11/10=6.5, and
     * variant 4 gives -1+5*9/10=3.5. When z1 equals z2 the formula divides by zero.
     */
    public final float interpolate(float z, int i) {
        float startX = this.x1;
        if (i != 3) {
            float endX = this.x2;
            if (i != 4) {
            } else {
                startX -= this.sizeX / 4;
                endX -= this.sizeY / 4;
            }
            float startZ = this.z2;
            return startX + (((z - startZ) * (endX - startX)) / (this.z1 - startZ));
        }
        float endX = this.x2;
        float startZ = this.z2;
        startX += this.sizeX / 4;
        endX += this.sizeY / 4;
        return startX + (((z - startZ) * (endX - startX)) / (this.z1 - startZ));
    }

    public final float getSizeX() {
        return this.sizeX;
    }

    public final void setSizeX(float value) {
        this.sizeX = value;
    }

    public final float getSizeY() {
        return this.sizeY;
    }

    public final void setSizeY(float value) {
        this.sizeY = value;
    }

    public final List<StreetLocation> getLocations() {
        return this.locations;
    }

    public final void setRoadItems(List<StreetLocation> list) {
        this.locations = list;
    }
}
