/*
 * Callback contract for moving between two scene descriptors, and for entering or exiting one.
 */
package app.core.registry;

import r3.l_2;

public interface SceneListener {
    void onTransition(y3.c_2 previous, y3.c_2 next, j4.b_2 payload);

    void onEnter(y3.c_2 descriptor, l_2 callback);

    void onExit(y3.c_2 descriptor, l_2 callback);
}
