/*
 * Mutable holder of sky debug flags and a LandscapeDelta; toString lists showAll, size, mist and
 * the delta, but not enabled.
 */
package gradient;

import kotlin.text.StringsKt;
import landscape.LandscapeDelta;

/**
 * Sky debug information.
 */
public final class SkyDebugInfo {
    private boolean enabled;
    public LandscapeDelta contextDelta;
    public boolean mist;
    public boolean size;
    public boolean showAll;

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        // trimIndent drops the blank first and last lines and the shared twelve-space indent,
        // leaving one key=value line per flag followed by the delta on its own line; a null
        // contextDelta prints as null.
        return StringsKt.trimIndent("" + "\n" + "            all=" + this.showAll + "\n" + "            size="
                + this.size + "\n" + "            mist=" + this.mist + "\n" + "            contextDelta...\n" + "            "
                + this.contextDelta + "\n" + "            " + "");
    }
}
