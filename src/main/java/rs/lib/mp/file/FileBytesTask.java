/*
 * Abstract coroutine task, driven by the default Clock, that carries a byte array result; getBytes
 * returns null until setBytes is called.
 */
package rs.lib.mp.file;

import app.core.Clock;
import rs.lib.mp.task.CoroutineTask;

public abstract class FileBytesTask extends CoroutineTask {
    private byte[] bytes;

    public FileBytesTask() {
        super(Clock.getDefault());
    }

    public final byte[] getBytes() {
        return this.bytes;
    }

    public final void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
