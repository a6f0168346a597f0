/* Stand-in for the host platform: a control showing HTML. */
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public Html(String key) {
        super(key);
    }

    public void setConent(String content) {
        this.content = content;
    }

    @Override
    public String show() {
        return content;
    }
}
