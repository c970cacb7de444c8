/*
 * Abstract coroutine task on the default Clock that holds loaded text and a noFileOk flag. The
 * flag starts false and the text null until a subclass or caller sets them.
 */
package rs.lib.mp.file;

import app.core.Clock;
import rs.lib.mp.task.CoroutineTask;

public abstract class TextFileTask extends CoroutineTask {
    private String text;
    private boolean noFileOk;

    public TextFileTask() {
        super(Clock.getDefault());
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final String getText() {
        return this.text;
    }

    public final boolean isNoFileOk() {
        return this.noFileOk;
    }

    public final void setNoFileOk(boolean noFileOk) {
        this.noFileOk = noFileOk;
    }
}
