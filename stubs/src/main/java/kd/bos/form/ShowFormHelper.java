/* Stand-in for the host platform: builds the parameter of an entity's list form. */
package kd.bos.form;

import host.Metadata;
import kd.bos.exception.KDException;
import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String entityNumber, boolean isMulti) {
        if (!Metadata.has(entityNumber)) {
            throw new KDException("no business object " + entityNumber);
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entityNumber);
        parameter.setMultiSelect(isMulti);
        return parameter;
    }
}
