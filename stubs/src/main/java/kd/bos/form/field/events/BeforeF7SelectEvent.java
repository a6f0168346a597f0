/* Stand-in for the host platform: a value selector about to open for a field. */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient IDataEntityProperty property;
    private final transient ListShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, ListShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
