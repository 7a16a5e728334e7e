// Stand-in for the host platform: a progress bar's polling event; the handler sets the progress.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private int progress;

    /** The source is the polling {@link kd.bos.form.control.ProgressBar}. */
    public ProgressEvent(Object source) {
        super(source);
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}
