// Stand-in for the HR base library's history-model controller contract.
package kd.hr.hbp.business.application.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;

public interface IHisModelController {

    void disableOrEnableBo(HisEnableParamBo param);
}
