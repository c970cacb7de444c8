/*
 * Builds the stop array for KeyframeTrackSky: seven Point2 stops at ascending keys -15, -8, -6,
 * -1, 3, 6 and 25, each carrying its own list of GradientControlPoint entries. Every call to
 * createStops allocates fresh lists and a fresh array, so no two KeyframeTrackSky instances share
 * stops.
 */
package gradient;

import interpolation.Point2;
import java.util.ArrayList;
import app.gradient.GradientControlPoint;

/**
 * Gradient stops used by KeyframeTrackSky.
 */
final class SkyColorTables {
    public static final SkyColorTables instance = new SkyColorTables();

    public final Point2[] createStops() {
        ArrayList<Point2> list = new ArrayList<>();
        // Reassigned to a new list for each stop, so each Point2 gets a distinct list object;
        // reusing one list would hand the same list object to every stop.
        ArrayList<GradientControlPoint> arrayList;

        {
            arrayList = new ArrayList<>();
            // In every entry the second argument climbs from 0 to 255 within its stop, and the
            // last three arguments are always 0.0F, 4 and null.
            arrayList.add(new GradientControlPoint(2585, 0.0F, 0.0F, 4, null));
            arrayList.add(new GradientControlPoint(6500, 255.0F, 0.0F, 4, null));
            // Identical to the entry above; the list keeps both, so this stop has three entries.
            arrayList.add(new GradientControlPoint(6500, 255.0F, 0.0F, 4, null));
            // The key is -3 + -12 = -15; the keys of the next three stops work out the same way to
            // -8, -6 and -1.
            list.add(new Point2(-3.0F + -12, arrayList));
        }

        {
            arrayList = new ArrayList<>();
            arrayList.add(new GradientControlPoint(2585, 0.0F, 0.0F, 4, null));
            arrayList.add(new GradientControlPoint(6495, 125.0F, 0.0F, 4, null));
            arrayList.add(new GradientControlPoint(19325, 255.0F, 0.0F, 4, null));
            arrayList.add(new GradientControlPoint(19325, 255.0F, 0.0F, 4, null));
            list.add(new Point2(-3.0F + -5, arrayList));
        }

        {
            arrayList = new ArrayList<>();
            arrayList.add(new GradientControlPoint(332835, 0.0F, 0.0F, 4, null));
            arrayList.add(new GradientControlPoint(664385, 84.0F, 0.0F, 4, null));
            arrayList.add(new GradientControlPoint(1648734, 168.0F, 0.0F, 4, null));
            arrayList.add(new GradientControlPoint(10172215, 255.0F, 0.0F, 4, null));
            list.add(new Point2(-3.0F + -3, arrayList));
        }

        {
            arrayList = new ArrayList<>();
            arrayList.add(new GradientControlPoint(79716, 0.0F, 0.0F, 4, null));
            arrayList.add(new GradientControlPoint(2115172, 96.0F, 0.0F, 4, null));
            arrayList.add(new GradientControlPoint(2115172, 96.0F, 0.0F, 4, null));
            arrayList.add(new GradientControlPoint(16351839, 255.0F, 0.0F, 4, null));
            list.add(new Point2(-3.0F + 2, arrayList));
        }

        {
            arrayList = new ArrayList<>();
            arrayList.add(new GradientControlPoint(4746901, 0.0F, 0.0F, 4, null));
            arrayList.add(new GradientControlPoint(16094051, 255.0F, 0.0F, 4, null));
            arrayList.add(new GradientControlPoint(16094051, 255.0F, 0.0F, 4, null));
            list.add(new Point2(3.0F, arrayList));
        }

        {
            arrayList = new ArrayList<>();
            arrayList.add(new GradientControlPoint(350900, 0.0F, 0.0F, 4, null));
            arrayList.add(new GradientControlPoint(8897475, 255.0F, 0.0F, 4, null));
            list.add(new Point2(6.0F, arrayList));
        }

        {
            arrayList = new ArrayList<>();
            arrayList.add(new GradientControlPoint(420299, 0.0F, 0.0F, 4, null));
            arrayList.add(new GradientControlPoint(9492735, 255.0F, 0.0F, 4, null));
            list.add(new Point2(25.0F, arrayList));
        }

        // Array order follows insertion order, so the keys stay ascending; the result has seven
        // entries.
        return (Point2[])list.toArray(new Point2[0]);
    }

    private SkyColorTables() {}
}
