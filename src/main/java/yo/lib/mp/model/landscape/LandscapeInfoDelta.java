package yo.lib.mp.model.landscape;

/**
 * What changed on one LandscapeInfo since its last onChange event: everything (all), the manifest,
 * or only plain fields. isThreadCopy marks a delta that a thread copy raised while applying the
 * main info's content, so it is not sent back to the main info.
 */
public final class LandscapeInfoDelta {
    private final LandscapeInfo info;
    private boolean all;
    private boolean manifest;
    private boolean threadCopy;

    public LandscapeInfoDelta(LandscapeInfo info) {
        this.info = info;
    }

    public LandscapeInfo getInfo() {
        return info;
    }

    public boolean getAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public boolean getManifest() {
        return manifest;
    }

    public void setManifest(boolean manifest) {
        this.manifest = manifest;
    }

    public boolean isThreadCopy() {
        return threadCopy;
    }

    public void setThreadCopy(boolean threadCopy) {
        this.threadCopy = threadCopy;
    }

    /** A delta that a thread copy raised while applying the main info's content changes nothing to store. */
    public boolean isModified() {
        return !threadCopy;
    }

    @Override
    public String toString() {
        return "LandscapeInfoDelta(id=" + info.getId() + ", all=" + all + ", manifest=" + manifest + ")";
    }
}
