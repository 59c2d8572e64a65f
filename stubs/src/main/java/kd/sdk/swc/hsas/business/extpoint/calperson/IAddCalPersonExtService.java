// Stand-in for the payroll SDK's extension point on adding calculation persons.
package kd.sdk.swc.hsas.business.extpoint.calperson;

import kd.sdk.swc.hsas.common.events.calperson.AfterAddCalpersonEvent;

public interface IAddCalPersonExtService {

    /** Called after the calculation persons are built and before they are saved. */
    default void afterPackagePerson(AfterAddCalpersonEvent event) {
    }
}
