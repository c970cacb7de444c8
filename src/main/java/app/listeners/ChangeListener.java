/*
 * Declares attaching and detaching of no-argument observer callbacks.
 */
package app.listeners;

import kotlin.jvm.functions.Function0;

public interface ChangeListener {
    void onAttach(Function0 observer);
    void onDetach(Function0 observer);
}
