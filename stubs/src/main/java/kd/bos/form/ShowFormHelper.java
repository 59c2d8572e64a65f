// Stand-in for the host platform's helper that builds show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setFormId("bos_list");
        parameter.setLookUp(isLookUp);
        return parameter;
    }
}
