// Stand-in for the salary base library's form helper: the show parameter of the operation-result form.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class SWCShowFormServiceHelper {

    public static FormShowParameter getOperationResultParameter(String operationName, String title,
                                                                List<String> errorMessages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.setCaption(title);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("operationName", operationName);
        parameter.setCustomParam("errorMessages", new ArrayList<>(errorMessages));
        return parameter;
    }
}
