/* Stand-in for the host platform: what a list form is opened with. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect;
    private boolean showTitle = true;
    private ListFilterParameter listFilterParameter;
    private Object[] selectedRows;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
