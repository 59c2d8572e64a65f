/*
 * Default implementation of the after-build pay-setting extension point: leaves the pay settings
 * and their errors as they are.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting;

import kd.sdk.swc.hsas.business.extpoint.salaryfile.IPaySettingValueExtPlugin;

public class PaySettingExtService implements IPaySettingValueExtPlugin {
}
