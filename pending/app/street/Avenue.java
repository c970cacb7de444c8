package app.street;

import java.util.List;

public final class Avenue extends StreetBase {

    private float sizeX;
    private float sizeY;
    private List<StreetLocation> items2;

    public Avenue(float p1, float p2, float sizeX, float sizeY, float p3, float p4) {
        super(p1, p2, p3, p4);
        this.sizeX = sizeX;
        this.sizeY = sizeY;
    }

    /**
     * Passes an index other than 3 or 4, so neither endpoint is shifted.
     */
    public final float evaluate(float z) { 
        return interpolate(z, -1);
    }

    /**
     * Linear map from z to x: z2 gives x1 and z1 gives x2. For example, with x1=0, x2=10, z2=0,
     * z1=10, z=5 gives 5. If z1 equals z2, the result is infinite or NaN. Index 4 moves both
     * endpoints down by a quarter of sizeX and sizeY.
     */
    public final float interpolate(float z, int i) {
        float f4 = this.x1;
        if (i != 3) {
            float f5 = this.x2;
            if (i != 4) {
            } else {
                f4 -= this.sizeX / 4;
                f5 -= this.sizeY / 4;
            }
            float f6 = this.z2;
            return f4 + (((z - f6) * (f5 - f4)) / (this.z1 - f6));
        }
        // Index 3 moves both endpoints up by a quarter of sizeX and sizeY.
        float f7 = this.x2;
        float f8 = this.z2;
        f4 += this.sizeX / 4;
        f7 += this.sizeY / 4;
        return f4 + (((z - f8) * (f7 - f4)) / (this.z1 - f8));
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
        return this.items2;
    }

    public final void setRoadItems(List<StreetLocation> list) {
        this.items2 = list;
    }
}
