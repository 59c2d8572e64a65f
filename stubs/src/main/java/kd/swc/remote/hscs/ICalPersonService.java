// Stand-in for the calculation app's person service: adds the payroll group's salary files to a new task as hsas_calperson rows.
package kd.swc.remote.hscs;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class ICalPersonService {

    /**
     * One hsas_calperson (caltask, salaryfile, calstatus "0") per salary file of the task's payroll
     * group that the task does not hold yet; the task's calpersoncount is updated. Null on success,
     * an error text when the task is unknown.
     */
    public String addCalPersonWhenCreateTask(Long calTaskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne(calTaskId);
        if (task == null) {
            return "calculation task " + calTaskId + " does not exist";
        }
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        int count = personHelper.count(new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
        for (DynamicObject file : EntityStore.select("hsas_salaryfile",
                new QFilter[] {new QFilter("payrollgroup.id", "=", task.getLong("payrollgroup.id"))})) {
            QFilter exists = new QFilter("caltask.id", "=", calTaskId).and("salaryfile.id", "=", file.getPkValue());
            if (personHelper.isExists(new QFilter[] {exists})) {
                continue;
            }
            DynamicObject person = personHelper.generateEmptyDynamicObject();
            person.set("caltask", taskHelper.generateEmptyDynamicObject());
            person.getDynamicObject("caltask").setPkValue(calTaskId);
            person.set("salaryfile", file.copyDeep());
            person.set("calstatus", "0");
            person.set("creator", RequestContext.get().getCurrUserId());
            person.set("createtime", new Date());
            personHelper.saveOne(person);
            count++;
        }
        task.set("calpersoncount", count);
        taskHelper.saveOne(task);
        return null;
    }
}
