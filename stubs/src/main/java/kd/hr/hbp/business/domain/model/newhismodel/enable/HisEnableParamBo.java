// Stand-in for the HR base library's enable/disable request of history-model data.
package kd.hr.hbp.business.domain.model.newhismodel.enable;

import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;

public class HisEnableParamBo {

    private HisBaseBo hisBaseBo;
    private boolean disabled;

    public HisBaseBo getHisBaseBo() {
        return hisBaseBo;
    }

    public void setHisBaseBo(HisBaseBo hisBaseBo) {
        this.hisBaseBo = hisBaseBo;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
