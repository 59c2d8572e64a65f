// Stand-in for the HR base library's history-model controller: enables or disables every stored version of the business objects.
package kd.hr.hbp.business.application.impl.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.hr.hbp.business.application.newhismodel.IHisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;

public class HisModelController implements IHisModelController {

    /** Sets enable "0" (disabled) or "1" on the stored records whose boid is one of the ids. */
    @Override
    public void disableOrEnableBo(HisEnableParamBo param) {
        HisBaseBo bo = param.getHisBaseBo();
        for (DynamicObject record : EntityStore.select(bo.getEntityNumber(),
            new QFilter[] {new QFilter("boid", "in", bo.getBoIdList())})) {
            DynamicObject copy = record.copyDeep();
            copy.set("enable", param.isDisabled() ? "0" : "1");
            EntityStore.save(copy);
        }
    }
}
