/*
 * One way of updating a pay setting. strategyMethod returns true when the setting was changed and
 * may be saved; reasons for not changing it go to the observer.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.updateobject;

import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;

public abstract class BasePaySettingStrategy {

    protected ErrorResultObserver OBSERVER;

    public abstract boolean strategyMethod(UpdatePaySettingDTO updatePaySettingDTO);
}
