/* Stand-in for the host platform: a custom control that is sent data. */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public CustomControl(String key) {
        super(key);
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String show() {
        return data == null ? null : String.valueOf(data);
    }
}
