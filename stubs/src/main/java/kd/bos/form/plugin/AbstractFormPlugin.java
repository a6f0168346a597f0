/* Stand-in for the host platform: the base of form plug-ins; the host calls its events. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

public class AbstractFormPlugin {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public AbstractFormDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            getControl(key).addClickListener(this);
        }
    }

    public void registerListener(EventObject event) {
    }

    public void afterCreateNewData(EventObject event) {
    }

    public void afterBindData(EventObject event) {
    }

    public void propertyChanged(PropertyChangedArgs event) {
    }

    public void click(EventObject event) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs event) {
    }

    public void closedCallBack(ClosedCallBackEvent event) {
    }
}
