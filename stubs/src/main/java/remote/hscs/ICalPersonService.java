// Stand-in for the calculation app's calculation-list service (hscs ICalPersonService): refresh candidates and list changes on the store.
package remote.hscs;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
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
}
