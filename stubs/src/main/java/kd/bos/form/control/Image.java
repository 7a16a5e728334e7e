// Stand-in for the host platform: an image; records the URL set on it.
package kd.bos.form.control;

public class Image extends Control {

    private volatile String url;

    public Image(String key) {
        super(key);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
