// Stand-in for the salary base library's retro-calculation helper: removes the retro records (hsas_retrocalperson) of calculation persons.
package kd.swc.hsbp.business.cal.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class RetroCalHelper {

    public static void deleteRetroCalPerson(Long calTaskId, List<Long> calPersonIds) {
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and(new QFilter("calperson", "in", calPersonIds));
        new SWCDataServiceHelper("hsas_retrocalperson").deleteByFilter(new QFilter[] {filter});
    }
}
