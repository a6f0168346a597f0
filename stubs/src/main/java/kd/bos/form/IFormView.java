/* Stand-in for the host platform: an open form as its plug-ins see it. */
package kd.bos.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    AbstractFormDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void updateView(String key);

    void showTipNotification(String message);

    void showErrorNotification(String message);
}
