// Stand-in for the host platform's business-service dispatch: goes to the same remote stand-ins as SWCMServiceUtils.
package kd.bos.servicehelper;

import kd.swc.hsbp.common.util.SWCMServiceUtils;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... args) {
        return SWCMServiceUtils.invoke(appId, serviceName, methodName, args);
    }
}
