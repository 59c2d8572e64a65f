/*
 * Tests the salary-file helper's static refresh and attach routines against the in-memory store
 * and direct SQL on the swc route. The refresh calls rewrite stored files only for the given
 * persons, and the backfill calls fill extension-table columns only where they are still empty.
 * The set* calls attach the first current related record to each file object, or null when none
 * matches. Further cases invert calc-style usability into a style-to-orgs map and read the
 * payroll-group uniqueness parameter. The store is emptied before every test.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.store.EntityStore;

import kd.swc.hsas.business.TestStore;

class SalaryFileHelperTest {

    /**
     * Shorthand that saves a row into the shared test store and returns it.
     */
    static DynamicObject obj(String entity, Object... kv) {
        return TestStore.save(entity, kv);
    }

    @BeforeEach
    void clear() {
        EntityStore.clear();
    }

    @Test
    void refreshFileNameAndAdminorgVidOnlyTouchTheGivenPersonsMismatches() {
        DynamicObject p1 = obj("hrpi_person", "name", "A");
        DynamicObject p2 = obj("hrpi_person", "name", "B");
        DynamicObject f1 = obj("hsas_salaryfile", "name", "x", "person", p1);
        DynamicObject f2 = obj("hsas_salaryfile", "name", "y", "person", p2);
        // f2's name "y" also differs from its person's "B", yet only p1's file is renamed.
        SalaryFileHelper.refreshFileName(Collections.singleton(p1.getLong("id")));
        assertEquals("A", EntityStore.peek("hsas_salaryfile", f1.getPkValue()).getString("name"));
        assertEquals("y", EntityStore.peek("hsas_salaryfile", f2.getPkValue()).getString("name"));

        DynamicObject pos = obj("hsas_empposorgrelhr", "adminorgvid", obj("haos_adminorghis"));
        // adminorgvid 0 makes this file disagree with its position record, so the refresh has
        // something to copy.
        DynamicObject f3 = obj("hsas_salaryfile", "person", p1, "empposinfo", pos, "adminorgvid", 0L);
        SalaryFileHelper.refreshAdminorgVid(Collections.singleton(p1.getLong("id")));
        assertEquals(pos.getLong("adminorgvid.id"),
            EntityStore.peek("hsas_salaryfile", f3.getPkValue()).getLong("adminorgvid"));
        // nothing differs any more: an empty update, no error
        SalaryFileHelper.refreshAdminorgVid(Collections.singleton(p1.getLong("id")));
    }

    @Test
    void backfillSkipsFilesWithExtensionRowsAndKeepsFilledIds() {
        // Empties both tables so that only the two file rows inserted below are visible to the
        // backfill.
        DB.execute("swc", "DELETE FROM t_hsas_salaryfile");
        DB.execute("swc", "DELETE FROM t_hsas_salaryfile_b");
        DynamicObject person = obj("hrpi_person");
        obj("hsas_pernontsprop", "person", person, "iscurrentversion", "1", "datastatus", "1");
        // "done" gets a pre-filled extension row, while "fresh" has none.
        long done = EntityStore.nextId();
        long fresh = EntityStore.nextId();
        for (long fid : new long[] {done, fresh}) {
            DB.execute("swc", "INSERT INTO t_hsas_salaryfile(fid, fdepempid, fpersonid, femployeeid) VALUES(?,?,?,?)",
                fid, 1L, person.getLong("id"), 1L);
        }
        // 77 and 88 must survive all three refresh calls untouched.
        DB.execute("swc", "INSERT INTO t_hsas_salaryfile_b(fid, flaborrelrecordid, fpernontspropid) VALUES(?,?,?)",
            done, 77L, 88L);
        SalaryFileHelper.refreshFileLaborrelrecord();
        SalaryFileHelper.refreshFilePernontsprop();
        SalaryFileHelper.refreshEmpentrel();
        Row doneRow = DB.queryDataSet("t", "swc", "SELECT * FROM t_hsas_salaryfile_b WHERE fid = ?", done).next();
        assertEquals(77L, doneRow.getLong("flaborrelrecordid"));
        assertEquals(88L, doneRow.getLong("fpernontspropid"));
        Row freshRow = DB.queryDataSet("t", "swc", "SELECT * FROM t_hsas_salaryfile_b WHERE fid = ?", fresh).next();
        // No labour-relation record exists, so fresh reads back 0. The current non-tax property
        // saved above supplies a positive id.
        assertEquals(0L, freshRow.getLong("flaborrelrecordid"));
        assertTrue(freshRow.getLong("fpernontspropid") > 0L);
    }

    @Test
    void setRelatedRecordsAttachesFirstMatchAndNullForTheRest() {
        DynamicObject depemp = obj("hsas_depemp", "cmpemp", obj("hrpi_cmpemp"));
        DynamicObject vid = obj("haos_adminorghis");
        DynamicObject pos = obj("hsas_empposorgrelhr", "depemp", depemp, "adminorgvid", vid, "iscurrentversion", "1");
        // A second current position for the same depemp, with no admin-org version. The assertions
        // show the first match wins.
        obj("hsas_empposorgrelhr", "depemp", depemp, "iscurrentversion", "1");
        DynamicObject employee = obj("hrpi_employee");
        obj("hsas_empentrel", "employee", employee, "iscurrentversion", "1", "datastatus", "1");
        DynamicObject person = obj("hrpi_person");
        // datastatus "0" keeps this property from being attached, so the file's pernontsprop stays
        // null.
        obj("hsas_pernontsprop", "person", person, "iscurrentversion", "1", "datastatus", "0");
        DynamicObject scope = obj("hsas_managingscope", "cmpemp", depemp.get("cmpemp"), "iscurrentversion", "1");
        DynamicObject file = obj("hsas_salaryfile", "depemp", depemp, "employee", employee, "person", person);
        // The preset "keep" is overwritten with null because no current relation matches this
        // file.
        DynamicObject lone = obj("hsas_salaryfile", "depemp", obj("hsas_depemp"), "empentrel", "keep");
        DynamicObject[] files = {file, lone};

        SalaryFileHelper.setEmpposinfo(files);
        SalaryFileHelper.setAdminorgVid(files);
        SalaryFileHelper.setEmpentrel(files);
        SalaryFileHelper.setPernontsprop(files);
        SalaryFileHelper.setManagingScope(files);

        assertEquals(pos.getPkValue(), file.getDynamicObject("empposinfo").getPkValue());
        assertEquals(vid.getPkValue(), file.getDynamicObject("adminorgvid").getPkValue());
        assertEquals(employee.getPkValue(), file.getDynamicObject("empentrel").get("employee.id"));
        assertNull(file.get("pernontsprop"));
        assertEquals(scope.getPkValue(), file.getDynamicObject("managingscope").getPkValue());
        assertNull(lone.get("empposinfo"));
        assertNull(lone.get("empentrel"));
        assertNull(lone.get("managingscope"));
    }

    @Test
    void useableCalcStylesAreInvertedPerOrg() {
        DynamicObject org1 = obj("bos_org");
        DynamicObject org2 = obj("bos_org");
        DynamicObject s10 = obj("hsas_salarycalcstyle", "createorg", org1);
        DynamicObject s11 = obj("hsas_salarycalcstyle", "createorg", org1);
        // Registers s10 for use by org2. s11 stays usable only by the org that created it.
        obj("bos_basedatausereg", "entitynumber", "hsas_salarycalcstyle", "dataid", s10.getPkValue(),
            "useorg", org2.getPkValue());
        Set<Long> orgs = new HashSet<>(Arrays.asList(org1.getLong("id"), org2.getLong("id")));
        Map<Long, Set<Long>> map = SalaryFileHelper.getUseableSalaryCalsList(orgs,
            new HashSet<>(Arrays.asList(s10.getLong("id"), s11.getLong("id"))));
        assertEquals(orgs, map.get(s10.getLong("id")));
        assertEquals(Collections.singleton(org1.getLong("id")), map.get(s11.getLong("id")));
        // A null id set returns the shared empty-map instance itself, as assertSame checks.
        assertSame(Collections.emptyMap(), SalaryFileHelper.getUseableSalaryCalsList(orgs, null));
    }

    @Test
    void payrollGroupUniqueParameterDefaultsToTrue() {
        // With no parameter row the answer is true. "TRUE" is also true, and "0" turns it off.
        assertTrue(SalaryFileHelper.isPayrollgroupUnique());
        obj("bos_customparam", "key", "swc_hsas_salaryfile_ispayrollgroupunique", "value", "TRUE");
        assertTrue(SalaryFileHelper.isPayrollgroupUnique());
        // Removes the "TRUE" row so only the "0" row is read.
        EntityStore.clear();
        obj("bos_customparam", "key", "swc_hsas_salaryfile_ispayrollgroupunique", "value", "0");
        assertFalse(SalaryFileHelper.isPayrollgroupUnique());
    }
}
