package yo.lib.mp.model.server.ml;

/**
 * Represents the result of a download mask request. It can handle two possible
 * outcomes:
 * <ul>
 *   <li>Mask bytes</li>
 *   <li>Task status</li>
 * </ul>
 */
public final class DownloadMaskResult {

    private byte[] maskBytes;
    private SkyMaskInferenceTaskStatus taskStatus;

    public DownloadMaskResult() {}

    /**
     * May be null when the result carries only a task status.
     */
    public final byte[] getMaskBytes() {
        return maskBytes;
    }

    public final SkyMaskInferenceTaskStatus getTaskStatus() {
        return taskStatus;
    }

    public final void setMaskBytes(byte[] bytes) {
        this.maskBytes = bytes;
    }

    public final void setTaskStatus(SkyMaskInferenceTaskStatus taskStatus) {
        this.taskStatus = taskStatus;
    }

    @Override
    public String toString() {
        // When both fields are set, the mask size wins; the status is shown only when no bytes are
        // present.
        if (this.maskBytes != null) {
            return "maskBytes size " + this.maskBytes.length;
        } else if (this.taskStatus != null) {
            return this.taskStatus.toString();
        } else {
            return super.toString();
        }
    }
}
