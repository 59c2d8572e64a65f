// Stand-in for the salary base library's retro-calculation helper: removes the retro records (hsas_retrocalperson) of calculation persons and lowers the person count of their retro task.
package kd.swc.hsbp.business.cal.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class RetroCalHelper {

    /** Fails (KDBizException) when a removed record's retro task (hsas_retrotask) no longer exists. */
    public static void deleteRetroCalPerson(Long calTaskId, List<Long> calPersonIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retrocalperson");
        QFilter[] filters = {new QFilter("caltask", "=", calTaskId), new QFilter("calperson", "in", calPersonIds)};
        List<DynamicObject> records = helper.queryOriginalCollection("id,retrotask", filters);
        helper.deleteByFilter(filters);
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_retrotask");
        for (DynamicObject record : records) {
            DynamicObject retroTask = taskHelper.queryOne(record.getLong("retrotask"));
            if (retroTask == null) {
                throw new KDBizException("retro task " + record.getLong("retrotask") + " does not exist");
            }
            retroTask.set("personcount", retroTask.getInt("personcount") - 1);
            taskHelper.updateOne(retroTask);
        }
    }
}
