/*
 * Tests of the Vietnamese insurance records. First, when calculation persons are added, the
 * extension service should attach the current hsas_vninsuinfo record of each person's employee.
 * This happens only where the salary file's payroll region id is 1000183; a person in region 2
 * gets nothing. Second, synVnInsuInfo should apply an incoming message to the hrpi_vninsuinfo
 * record whose date range it falls in, and reject a message lacking fields. The store is reset
 * before each test.
 */
package kd.swc.hsas.business.vninsuinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.store.EntityStore;
import kd.sdk.swc.hsas.common.events.calperson.AfterAddCalpersonEvent;
import kd.swc.hsas.business.TestStore;

class VnInsuInfoTest {

    @BeforeEach
    void setUp() {
        TestStore.reset();
    }

    /**
     * Parses at local midnight, so dates compare against the timestamps the tests build from them.
     */
    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    @Test
    void addedCalPersonsGetTheInsuranceRecordOfTheirEmployeeInVietnamRegionsOnly() throws Exception {
        // One hour past the records' start date of 2024-03-15, so the period date falls inside
        // each record's range, which ends 2024-12-31.
        DynamicObject period = TestStore.save("hsbs_calperiod", "perioddate", new Date(day("2024-03-15").getTime() + 3600000L));
        DynamicObject task = TestStore.save("hsas_calpayrolltask", "period", period);
        // The persons are never saved: they live only in this collection, with ids from
        // EntityStore.nextId, and the service must write vninsuinfo onto these rows in place.
        DynamicObjectCollection persons = new DynamicObjectCollection(
                EntityMetadataCache.getDataEntityType("hsas_calperson"), null);
        // Index 0 should qualify and index 1 should not; everything else about the two employees
        // is built identically.
        long[] regions = {1000183L, 2L};
        // Ids of the records created per employee, compared with what the service sets on each
        // person.
        long[] records = new long[2];
        for (int i = 0; i < 2; i++) {
            DynamicObject employee = TestStore.save("hrpi_employee");
            DynamicObject file = TestStore.save("hsas_salaryfile", "employee", employee,
                    "payrollregion", TestStore.save("sitbs_payrollregion", "id", regions[i]));
            records[i] = TestStore.save("hsas_vninsuinfo", "employee", employee, "insuredstatus", "1",
                    "iscurrentdata", true, "startdate", day("2024-03-15"), "enddate", day("2024-12-31")).getLong("id");
            DynamicObject person = persons.addNew();
            person.set("id", EntityStore.nextId());
            person.set("caltask", task.getLong("id"));
            person.set("salaryfilev", file);
            person.set("employee", employee);
        }
        new VnInsuInfoCalPersonRuleExtService().afterPackagePerson(new AfterAddCalpersonEvent(persons));
        assertEquals(records[0], persons.get(0).getLong("vninsuinfo"));
        // The region-2 person keeps no value at all, rather than an id of 0.
        assertNull(persons.get(1).get("vninsuinfo"));
    }

    @Test
    void syncUpdatesOverlappingRecordAndRejectsMissingFields() throws Exception {
        DynamicObject employee = TestStore.save("hrpi_employee", "person", TestStore.save("hrpi_person"));
        DynamicObject unit = TestStore.save("hrpi_vninsurunit");
        // Two records of the same employee and unit: January to June, then July to December, both
        // with sinumber OLD.
        DynamicObject first = TestStore.save("hrpi_vninsuinfo", "employee", employee, "vninsurunit", unit,
                "sinumber", "OLD", "startdate", day("2024-01-01"), "enddate", day("2024-06-30"), "insuredstatus", "1");
        TestStore.save("hrpi_vninsuinfo", "employee", employee, "vninsurunit", unit, "sinumber", "OLD",
                "startdate", day("2024-07-01"), "enddate", day("2024-12-31"), "insuredstatus", "1");
        // Builds the message with a helper from another test class. The message covers February to
        // May, which lies only inside the first record, so the test expects that record to take
        // sinumber NEW while the row count stays 2.
        Map<String, Object> result = VnInsuInfoServiceHelper.synVnInsuInfo(
                kd.swc.hsas.business.mq.InsuranceDataConsumerTest.message("2", "1", "uniqueCode", "u1",
                        "employee", employee.getPkValue().toString(), "sinumber", "NEW",
                        "vninsurunit", unit.getPkValue().toString(), "startdate", "2024-02-01",
                        "enddate", "2024-05-31", "insuredstatus", "0"));
        assertEquals(Boolean.TRUE, result.get("success"));
        List<DynamicObject> rows = EntityStore.select("hrpi_vninsuinfo", null);
        assertEquals(2, rows.size());
        assertEquals("NEW", EntityStore.peek("hrpi_vninsuinfo", first.getPkValue()).getString("sinumber"));
        // Carries only a unique code and lacks employee, unit and dates; the failure is reported
        // per entry in the result's data list, not by an exception.
        Map<String, Object> invalid = VnInsuInfoServiceHelper.synVnInsuInfo(
                kd.swc.hsas.business.mq.InsuranceDataConsumerTest.message("1", "1", "uniqueCode", "u2"));
        List<?> errors = (List<?>) invalid.get("data");
        assertFalse(Boolean.TRUE.equals(((Map<?, ?>) errors.get(0)).get("success")));
    }
}
