// Stand-in for the host platform: a label; records the text set on it.
package kd.bos.form.control;

public class Label extends Control {

    private volatile String text;

    public Label(String key) {
        super(key);
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
