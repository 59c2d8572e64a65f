// Stand-in for the SDK event of built pay settings: the settings to save and the errors by salary-file id.
package kd.sdk.swc.hsas.common.events.salaryfile;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterBuildPaySettingEventArgs {

    private DynamicObject[] paySettingArray;
    private final Map<Long, BuildPaySettingError> errorMap;

    public AfterBuildPaySettingEventArgs(DynamicObject[] paySettingArray, Map<Long, BuildPaySettingError> errorMap) {
        this.paySettingArray = paySettingArray;
        this.errorMap = errorMap;
    }

    public DynamicObject[] getPaySettingArray() {
        return paySettingArray;
    }
}
