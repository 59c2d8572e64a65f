/*
 * Fills in the Vietnam insurance record id on each calculation person just added to a payroll
 * task. The task is resolved from the first person and gives the period date. Salary file versions
 * are then loaded, and those in another payroll region are dropped. The remaining versions'
 * employees are matched against current, insured hsas_vninsuinfo records whose start and end dates
 * cover that date, taken at midnight by getDate. Each match is written back to the person's
 * vninsuinfo field.
 */
package kd.swc.hsas.business.vninsuinfo;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.swc.hsas.business.extpoint.calperson.IAddCalPersonExtService;
import kd.sdk.swc.hsas.common.events.calperson.AfterAddCalpersonEvent;

import org.jetbrains.annotations.NotNull;

public class VnInsuInfoCalPersonRuleExtService implements IAddCalPersonExtService {

    private static final long PAYROLL_REGION_VIETNAM_ID = 1000183L;
    private static final String ENTITY_HSAS_CALPAYROLLTASK = "hsas_calpayrolltask";
    private static final String ENTITY_HSAS_SALARYFILE = "hsas_salaryfile";
    private static final String ENTITY_HSAS_VNINSUINFO = "hsas_vninsuinfo";
    private static final String FIELD_ID = "id";
    private static final String FIELD_PAYROLLREGION = "payrollregion";
    private static final String FIELD_EMPLOYEE = "employee";
    private static final String FIELD_PERIOD = "period";
    private static final String FIELD_PERIODDATE = "perioddate";
    private static final String FIELD_SALARYFILEV = "salaryfilev";
    private static final String FIELD_INSUREDSTATUS = "insuredstatus";
    private static final String FIELD_ISCURRENTDATA = "iscurrentdata";
    private static final String FIELD_STARTDATE = "startdate";
    private static final String FIELD_ENDDATE = "enddate";
    private static final String FIELD_CALTASK = "caltask";
    private static final String FIELD_VNINSUINFO = "vninsuinfo";
    private static final String QUERY_FIELDS_SALARYFILE = "id,payrollregion,employee";
    private static final String QUERY_FIELDS_VNOBJECTS = "id,employee";


    @Override
    public void afterPackagePerson(AfterAddCalpersonEvent event) {
        DynamicObjectCollection calPersons = event.getCalPersons();
        // The first person's caltask stands for the whole batch; it may arrive as an id, which is
        // loaded here, or as an already loaded object.
        Object calTaskObj = calPersons.get(0).get(FIELD_CALTASK);
        DynamicObject calTask = null;
        if (calTaskObj instanceof Long) {
            calTask = BusinessDataServiceHelper.loadSingle(calTaskObj, ENTITY_HSAS_CALPAYROLLTASK);
        }
        if (calTaskObj instanceof DynamicObject) {
            calTask = (DynamicObject) calTaskObj;
        }
        // Any other caltask value leaves every person unchanged.
        if (calTask == null) {
            return;
        }
        DynamicObject period = calTask.getDynamicObject(FIELD_PERIOD);

        //算薪核算人员
        Map<Long, Long> salaryFileVIdMap = new HashMap<>();
        for (DynamicObject calPerson : calPersons) {
            // Only persons with a non-zero id and a non-zero salary file version are collected,
            // keyed by version id, so only their employees are queried below.
            if (calPerson.getLong(FIELD_ID) != 0 && calPerson.getDynamicObject(FIELD_SALARYFILEV) != null && calPerson.getDynamicObject(FIELD_SALARYFILEV).getLong(FIELD_ID) != 0) {
                salaryFileVIdMap.put(calPerson.getLong("salaryfilev.id"), calPerson.getLong(FIELD_ID));
            }
        }

        // The empty default lets the region loop run without a query when no version was
        // collected.
        DynamicObject[] payRollObj = new DynamicObject[0];
        if (!salaryFileVIdMap.isEmpty()) {
            payRollObj = BusinessDataServiceHelper.load(ENTITY_HSAS_SALARYFILE, QUERY_FIELDS_SALARYFILE,
                new QFilter(FIELD_ID, "in", salaryFileVIdMap.keySet()).toArray());
        }

        //过滤不为越南的薪资档案版本
        Set<Long> filteredIds = new HashSet<>(8);
        for (DynamicObject obj : payRollObj) {
            DynamicObject payrollRegion = obj.getDynamicObject(FIELD_PAYROLLREGION);
            Long payrollRegionId = payrollRegion != null ? payrollRegion.getLong(FIELD_ID) : null;
            // A version with no payroll region is kept; only a set region that differs from
            // PAYROLL_REGION_VIETNAM_ID removes it. For example, a region id of 1000183 is kept, a
            // region id of 2 is removed, and a null region is kept.
            if (payrollRegion != null && PAYROLL_REGION_VIETNAM_ID != payrollRegionId) {
                filteredIds.add(obj.getLong(FIELD_ID));
            }
        }

        filteredIds.forEach(salaryFileVIdMap::remove);

        // If no version remains after the region filter, no insurance query is made.
        if (salaryFileVIdMap.isEmpty()) {
            return;
        }

        // 执行Task的期间的日期
        Date perioddate = period.getDate(FIELD_PERIODDATE);
        Set<Long> empIdSet = new HashSet<>();
        for (DynamicObject calPerson : calPersons) {
            // Employees are read through the version reference and kept only if that version
            // survived the region filter.
            Long empId = calPerson.getLong("salaryfilev.employee.id");
            Long salId = calPerson.getLong("salaryfilev.id");
            if (salaryFileVIdMap.containsKey(salId)) {
                empIdSet.add(empId);
            }
        }
        //取需要参保的越南保险记录
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_HSAS_VNINSUINFO);
        QFilter vnQuery = new QFilter(FIELD_EMPLOYEE, "in", empIdSet);
        // A record qualifies when its insured status is not "0", it is marked current, and its
        // inclusive start to end range contains the period date set to midnight.
        vnQuery.and(FIELD_INSUREDSTATUS, "!=", "0");
        vnQuery.and(FIELD_ISCURRENTDATA, "=", true);
        vnQuery.and(FIELD_STARTDATE, "<=", getDate(perioddate));
        vnQuery.and(FIELD_ENDDATE, ">=", getDate(perioddate));
        DynamicObject[] vnObjects = helper.query(QUERY_FIELDS_VNOBJECTS, vnQuery.toArray());
        // When an employee has several qualifying records, the merge function keeps the first one
        // returned, which also stops toMap from throwing on a duplicate key.
        Map<Long, Long> personExpMap = Arrays.stream(vnObjects).collect(Collectors.toMap(o -> o.getLong("employee.id"),o -> o.getLong(FIELD_ID),(x, y) -> x));

        // 生薪数据设置越南保险数据
        for (DynamicObject calPerson : calPersons) {
            // The match uses the person's own employee field. A person with no qualifying record
            // keeps whatever vninsuinfo it already had.
            long empId = calPerson.getLong(FIELD_EMPLOYEE);
            Long vnId = personExpMap.get(empId);
            if (vnId != null) {
                calPerson.set(FIELD_VNINSUINFO, vnId);
            }
        }

    }

    /**
     * 格式化时间参数至凌晨0点时间
     */
    @NotNull
    public static Date getDate(Date date) {
        // Calendar.getInstance uses the default time zone, so the result is local midnight. For
        // example, 14:35:20.500 becomes 00:00:00.000 on the same day.
        Calendar calendar = Calendar.getInstance();
        // 取当前日期
        calendar.setTime(date);
        // 时
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        // 分
        calendar.set(Calendar.MINUTE, 0);
        // 秒
        calendar.set(Calendar.SECOND, 0);
        // 毫秒
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
