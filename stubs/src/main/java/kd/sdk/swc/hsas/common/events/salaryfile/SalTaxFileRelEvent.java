// Stand-in for the SDK event holding the new and the abandoned salary-to-tax-file relations.
package kd.sdk.swc.hsas.common.events.salaryfile;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class SalTaxFileRelEvent {

    private final List<DynamicObject> newRelDyns;
    private final List<DynamicObject> delRelDyns;

    public SalTaxFileRelEvent(List<DynamicObject> newRelDyns, List<DynamicObject> delRelDyns) {
        this.newRelDyns = newRelDyns;
        this.delRelDyns = delRelDyns;
    }
}
