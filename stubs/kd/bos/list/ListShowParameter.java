// Stand-in for the host platform: the parameters a list form is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setMultiSelect(boolean multiSelect) {
    }

    public void setShowApproved(boolean showApproved) {
    }

    public void setShowUsed(boolean showUsed) {
    }
}
