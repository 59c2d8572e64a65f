/*
 * Drives two pieces of business code the way their hosts would. It binds a request context for
 * user 1001, saves an organization and two salary-calc-style records, registers and runs
 * PresetCtrlOrgUseRangDataUpdateTask under task id "task-1", and prints the bos_basedatausereg
 * rows and the disabled job and schedule ids. It then saves a person, an employee, a current
 * nationality record and a current primary position relation. It builds one message whose data
 * list holds a single item naming that employee, delivers it to InsuranceDataConsumer, and prints
 * the hrpi_vninsuinfo records. Every record goes through save, so later steps can refer to the
 * saved objects and their primary keys.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.store.EntityStore;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsas.business.mq.InsuranceDataConsumer;
import kd.swc.hsas.business.task.PresetCtrlOrgUseRangDataUpdateTask;

/**
 * Does the host's part and no more: sets the current user, puts a few records into the store,
 * runs one scheduled task the way the scheduler does, delivers one insurance-data message, and
 * prints what changed.
 */
public class HostExample {

    /**
     * Builds an object of the named entity type from alternating field-name/value arguments and
     * returns what the store saves; for example ("number", "U1") sets number to U1. An odd
     * argument count makes keyValues[i + 1] throw ArrayIndexOutOfBoundsException for the last
     * name.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return EntityStore.save(object);
    }

    public static void main(String[] args) {
        RequestContext context = new RequestContext();
        context.setCurrUserId(1001L);
        context.setTraceId("host-example");
        // The context is bound to the thread before anything runs, because the task is executed
        // with RequestContext.get() below.
        RequestContext.set(context);

        DynamicObject org = save("bos_org", "name", "Head office");
        // Two styles under the same organization, one with issyspreset "1" and one with "0", so
        // the task sees both values.
        save("hsas_salarycalcstyle", "number", "STYLE-01", "issyspreset", "1", "createorg", org);
        save("hsas_salarycalcstyle", "number", "STYLE-02", "issyspreset", "0", "createorg", org);
        // Registers task-1 with job-1 and schedule-1 before the task object is given that id and
        // executed.
        ScheduleServiceHelper.registerTask("task-1", "job-1", "schedule-1");
        PresetCtrlOrgUseRangDataUpdateTask task = new PresetCtrlOrgUseRangDataUpdateTask();
        task.setTaskId("task-1");
        task.execute(RequestContext.get(), new HashMap<>());
        System.out.println("Use ranges written by PresetCtrlOrgUseRangDataUpdateTask:");
        for (DynamicObject range : EntityStore.select("bos_basedatausereg", null)) {
            System.out.println("  " + range.getString("entitynumber") + " record " + range.getLong("dataid")
                    + " -> use org " + range.getLong("useorg"));
        }
        // Reads the disabled ids from the ScheduleManager service after the task has run.
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        System.out.println("Disabled jobs " + scheduleManager.getDisabledJobIds() + ", schedules "
                + scheduleManager.getDisabledScheduleIds());

        DynamicObject person = save("hrpi_person", "number", "P001");
        DynamicObject employee = save("hrpi_employee", "person", person);
        // The nationality and position records are flagged current and point at the same person
        // and employee that the message item names.
        save("hrpi_pernontsprop", "person", person, "nationality", save("bd_country", "number", "VN"),
                "iscurrentversion", true);
        save("hrpi_empposorgrel", "employee", employee, "iscurrentversion", true, "datastatus", "1", "isprimary", true);
        DynamicObject unit = save("hrpi_vninsurunit", "number", "U1");
        Map<String, Object> item = new HashMap<>();
        item.put("uniqueCode", "u1");
        // Ids go into the item as strings of the saved objects' primary keys, and dates as
        // yyyy-MM-dd text.
        item.put("employee", employee.getPkValue().toString());
        item.put("sinumber", "SI-0001");
        item.put("vninsurunit", unit.getPkValue().toString());
        item.put("startdate", "2024-01-01");
        item.put("enddate", "2024-12-31");
        item.put("insuredstatus", "1");
        // Copied into an ArrayList so the data list is mutable, unlike the singleton list.
        List<Map<String, Object>> data = new ArrayList<>(Collections.singletonList(item));
        Map<String, Object> message = new HashMap<>();
        message.put("operateKey", "1");
        message.put("datasource", "sit");
        message.put("batchKey", "batch-1");
        message.put("data", data);
        // Calls onMessage directly with message id "message-1", false and a null last argument, so
        // no queue is involved.
        new InsuranceDataConsumer().onMessage(message, "message-1", false, null);
        System.out.println("Insurance records after the message:");
        // Reads back every hrpi_vninsuinfo record; employee.id is read through the employee
        // reference.
        for (DynamicObject record : EntityStore.select("hrpi_vninsuinfo", null)) {
            System.out.println("  " + record.getString("sinumber") + " employee " + record.getLong("employee.id")
                    + " from " + record.getDate("startdate") + " to " + record.getDate("enddate"));
        }
    }
}
