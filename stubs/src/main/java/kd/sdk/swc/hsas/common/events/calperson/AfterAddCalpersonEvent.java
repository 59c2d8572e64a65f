// Stand-in for the payroll SDK's event carrying the newly built calculation persons (hsas_calperson).
package kd.sdk.swc.hsas.common.events.calperson;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class AfterAddCalpersonEvent {

    private final DynamicObjectCollection calPersons;

    public AfterAddCalpersonEvent(DynamicObjectCollection calPersons) {
        this.calPersons = calPersons;
    }

    public DynamicObjectCollection getCalPersons() {
        return calPersons;
    }
}
