// Stand-in for the HR base library's licence (certificate) helper: no licence is installed, so no business object has a licence group; names and the licence notice form.
package kd.hr.hbp.bussiness.cert;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class HRCertCommonHelper {

    /** There is no licence group for any business object: always null. */
    public static String getGroupIdByBizObjID(String appId, String entityNumber) {
        return null;
    }

    public static String getGroupName(String groupId) {
        return "薪酬核算";
    }

    /** The modal licence notice form with its type, title and message as custom params. */
    public static FormShowParameter getFormShowParameter(String noticeType, String title, String message) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_certnotice");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("noticeType", noticeType);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("message", message);
        return parameter;
    }
}
