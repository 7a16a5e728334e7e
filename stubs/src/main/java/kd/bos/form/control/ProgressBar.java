// Stand-in for the host platform: a progress bar; records the percent set and whether it was stopped.
package kd.bos.form.control;

public class ProgressBar extends Control {

    private volatile int percent;

    private volatile boolean stopped;

    public ProgressBar(String key) {
        super(key);
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    /** Stops the bar's polling. */
    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
