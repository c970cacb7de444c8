package app.ui2;

import yo.app.R;

/**
 * View ids of the station screens: the container the host activity puts its fragment in.
 */
public abstract class IntPair {
    public static int fragmentContainer = R.id.fragment_container;
}
