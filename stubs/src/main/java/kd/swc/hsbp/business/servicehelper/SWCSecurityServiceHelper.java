// Stand-in for the salary base library's security helper: marks a form parameter as a salary-secured page.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.form.FormShowParameter;

public class SWCSecurityServiceHelper {

    public static void setSwcSecurityFlag(FormShowParameter parameter) {
        parameter.setCustomParam("swcSecurityFlag", Boolean.TRUE);
    }
}
