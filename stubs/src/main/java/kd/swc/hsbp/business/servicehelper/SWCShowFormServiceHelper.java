// Stand-in for the salary base library's show-form helper: the operation-result dialog parameter.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class SWCShowFormServiceHelper {

    public static FormShowParameter getOperationResultParameter(String operationName, String title, List<String> errors) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(operationName);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("errors", new ArrayList<>(errors));
        return parameter;
    }
}
