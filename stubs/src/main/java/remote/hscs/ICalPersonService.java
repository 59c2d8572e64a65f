// Stand-in for the calculation app's calculation-list service (hscs ICalPersonService): refresh candidates, list changes and the persons of a new task, on the store.
package remote.hscs;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;

public class ICalPersonService {

    /**
     * Works out the refresh of the task's list and finishes its progress entry (progress 100):
     * files of the task's payroll group whose file (boid) is not in the task are to add, newer
     * versions (id != boid) of files in the task are to update, and files in the task that left the
     * group are to delete.
     */
    public void getCalRefreshList(Long calTaskId, List<Long> calPersonIds, String refreshType, Boolean isContainCaled) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        Set<Long> taskFileIds = new HashSet<>();
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson")
                .queryOriginalCollection("salaryfile.id", new QFilter[] {new QFilter("caltask.id", "=", calTaskId)})) {
            taskFileIds.add(person.getLong("salaryfile.id"));
        }
        Set<Long> addIds = new HashSet<>();
        Set<Long> updateIds = new HashSet<>();
        Set<Long> groupFileIds = new HashSet<>();
        for (DynamicObject file : new SWCDataServiceHelper("hsas_salaryfile").queryOriginalCollection("id,boid",
                new QFilter[] {new QFilter("payrollgroup.id", "=", task.getLong("payrollgroup.id"))})) {
            long id = file.getLong("id");
            long boid = file.getLong("boid");
            groupFileIds.add(boid);
            if (!taskFileIds.contains(boid)) {
                addIds.add(id);
            } else if (id != boid) {
                updateIds.add(id);
            }
        }
        Set<Long> delIds = new HashSet<>(taskFileIds);
        delIds.removeAll(groupFileIds);
        ISWCAppCache cache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        String key = CalPersonHelper.getRefreshPersonProgresKey(calTaskId);
        CalPersonRefreshProgressInfo info = cache.get(key, CalPersonRefreshProgressInfo.class);
        if (info == null) {
            info = new CalPersonRefreshProgressInfo();
        }
        info.setAddIds(addIds);
        info.setUpdateIds(updateIds);
        info.setDelIds(delIds);
        info.setProgress(100);
        cache.put(key, info);
    }

    /**
     * Removes the task's persons of the given files (boids) and adds a not-calculated person for
     * each given file version (its boid as the person's file).
     */
    public void addAndDelPerson(Long calTaskId, List<Long> addFileIds, List<Long> delFileBoids) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter delFilter = new QFilter("caltask.id", "=", calTaskId).and(new QFilter("salaryfile.id", "in", delFileBoids));
        personHelper.deleteByFilter(new QFilter[] {delFilter});
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        for (Long fileId : addFileIds) {
            DynamicObject file = fileHelper.queryOne(fileId);
            DynamicObject person = personHelper.generateEmptyDynamicObject();
            person.set("caltask", calTaskId);
            person.set("salaryfile", file == null || file.getLong("boid") == 0 ? fileId : file.getLong("boid"));
            person.set("salaryfilev", fileId);
            person.set("calstatus", CalStateEnum.UNCAL.getCode());
            personHelper.saveOne(person);
        }
    }

    /**
     * One hsas_calperson (caltask, salaryfile, not calculated) per salary file of the task's payroll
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
            person.set("calstatus", CalStateEnum.UNCAL.getCode());
            person.set("creator", RequestContext.get().getCurrUserId());
            person.set("createtime", new Date());
            personHelper.saveOne(person);
            count++;
        }
        task.set("calpersoncount", count);
        taskHelper.saveOne(task);
        return null;
    }

    /** Refresh requests of the calc-list form, each as {calTaskId, selected person ids, refresh type}. */
    public static final List<Object[]> REFRESH_REQUESTS = new CopyOnWriteArrayList<>();

    /** The calc-list form's request (without isContainCaled): recorded, then the same refresh as above. */
    public void getCalRefreshList(Long calTaskId, List<Long> calPersonIds, String refreshType) {
        REFRESH_REQUESTS.add(new Object[] {calTaskId, calPersonIds, refreshType});
        getCalRefreshList(calTaskId, calPersonIds, refreshType, null);
    }

    /**
     * The API's add: a not-calculated person (caltask, salaryfile) for each file the task does not
     * hold yet; returns the ids of the task's persons of the given files, old and new.
     */
    public List<Long> addCalPersonForApi(Long calTaskId, List<Long> fileIds, Boolean updatePerson, Boolean excAdd) {
        addPerson(calTaskId, fileIds);
        List<Long> personIds = new java.util.ArrayList<>();
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id",
                new QFilter[] {new QFilter("caltask.id", "=", calTaskId), new QFilter("salaryfile.id", "in", fileIds)})) {
            personIds.add(person.getLong("id"));
        }
        return personIds;
    }

    /**
     * A not-calculated person (caltask, salaryfile) for each stored file the task does not hold yet;
     * unknown files are skipped. Returns the new persons' ids.
     */
    public List<Long> addPerson(Long calTaskId, List<Long> fileIds) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        List<Long> personIds = new java.util.ArrayList<>();
        for (Long fileId : fileIds) {
            QFilter exists = new QFilter("caltask.id", "=", calTaskId).and("salaryfile.id", "=", fileId);
            if (EntityStore.peek("hsas_salaryfile", fileId) == null || personHelper.isExists(new QFilter[] {exists})) {
                continue;
            }
            DynamicObject person = personHelper.generateEmptyDynamicObject();
            person.set("caltask", calTaskId);
            person.set("salaryfile", fileId);
            person.set("calstatus", CalStateEnum.UNCAL.getCode());
            personIds.add((Long) personHelper.saveOne(person));
        }
        return personIds;
    }
}
