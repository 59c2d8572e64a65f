// Stand-in for the SDK extension point called after pay settings are built and before they are saved.
package kd.sdk.swc.hsas.business.extpoint.salaryfile;

import kd.sdk.swc.hsas.common.events.salaryfile.AfterBuildPaySettingEventArgs;

public interface IPaySettingValueExtPlugin {

    default void afterBuildPaySetting(AfterBuildPaySettingEventArgs args) {
    }
}
