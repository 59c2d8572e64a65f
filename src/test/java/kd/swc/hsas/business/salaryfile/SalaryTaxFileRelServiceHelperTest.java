/*
 * Tests the helper that links salary files to tax files. Draft rows in hsas_taxfiletmp are built
 * from a salary file and pushed to create itc_taxfile rows, and successful pushes become
 * hsas_salarytaxfilerel rows while the draft is removed. Further cases cover retries of eligible
 * drafts on a worker pool, tax-file and relation look-ups, single save or update with period
 * checks, and batch relation from tax-side rows or per person. The last case abandons relations by
 * setting their status to "E". Each test starts from an empty store, current user 7, one person,
 * one tax region and one current salary file with status "C".
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.TestStore;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsas.common.utils.BatchResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

class SalaryTaxFileRelServiceHelperTest {

    /**
     * Entity that holds the salary-file to tax-file relations.
     */
    private static final String REL = "hsas_salarytaxfilerel";

    private DynamicObject person;
    private DynamicObject region;
    private DynamicObject file;

    static DynamicObject obj(String entity, Object... kv) {
        return TestStore.save(entity, kv);
    }

    /**
     * Parses a date text through the platform date utility so it matches what the helper stores
     * and compares.
     */
    static Object d(String text) {
        return SWCDateTimeUtils.parseDate((Object) text);
    }

    /** A current salary-file version of the person, paying normally from 2024-01-01. */
    DynamicObject salaryFile(DynamicObject person, String status) {
        // id and boid are set to the same fresh value, and the number is derived from it.
        long id = EntityStore.nextId();
        return obj("hsas_salaryfile", "id", id, "boid", id, "number", "SF" + id, "payrollregion", region,
            "employee", obj("hrpi_employee", "person", person), "person", person, "bsed", d("2024-01-01"),
            "bsled", d("2999-12-31"), "paystatus", "1", "iscurrentversion", "1", "status", status, "datastatus", "1");
    }

    /**
     * Stores person and region as plain ids rather than objects. Status "C" with taxstatus "1" is
     * what the look-ups treat as usable.
     */
    DynamicObject taxFile(DynamicObject person, String from, String to) {
        long id = EntityStore.nextId();
        return obj("itc_taxfile", "id", id, "boid", id, "number", "TF" + id, "person", person.getPkValue(),
            "taxregion", region.getPkValue(), "bsed", d(from), "bsled", d(to), "status", "C", "taxstatus", "1",
            "datastatus", "1");
    }

    /**
     * Always ties the relation to the shared person with status "C".
     */
    DynamicObject rel(DynamicObject salaryFile, DynamicObject taxFile) {
        return obj(REL, "salaryfile", salaryFile.getPkValue(), "taxfile", taxFile.getPkValue(), "person",
            person.getPkValue(), "status", "C");
    }

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        RequestContext context = new RequestContext();
        // User 7 is later checked as the draft's creator.
        context.setCurrUserId(7L);
        RequestContext.set(context);
        person = obj("hrpi_person", "name", "Wang");
        region = obj("sitbs_taxregion");
        file = salaryFile(person, "C");
    }

    @Test
    void draftIsBuiltPushedAndTurnedIntoRelation() {
        SWCDataServiceHelper tmpHelper = new SWCDataServiceHelper("hsas_taxfiletmp");
        DynamicObject tax = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_taxfiletmp"));
        tax.set("taxregion", region);
        tax.set("bsed", d("2024-01-01"));
        long tmpId = EntityStore.nextId();
        // The copy gets the given temp id, the file's person and salary file, and the current user
        // as creator.
        DynamicObject draft = SalaryTaxFileRelServiceHelper.copySalaryPropToTax(tmpHelper, file, tax,
            file.getLong("id"), tmpId);
        assertEquals(tmpId, draft.getLong("id"));
        assertEquals(person.getLong("id"), draft.getLong("person.id"));
        assertEquals(file.getLong("id"), draft.getLong("salaryfile.id"));
        assertEquals(7L, draft.getLong("creator"));
        // Saved so that dealSuccessRecords has a stored draft to remove afterwards.
        tmpHelper.saveOne(draft);

        // One success and status 200. The push also writes the new tax file's id back onto the
        // draft's "taxfile" field.
        BatchResult<DynamicObject> result = SalaryTaxFileRelServiceHelper.pushTaxFilesToItc(
            Collections.singletonList(draft), "0", null);
        assertEquals(1, result.getSuccessResult().size());
        assertEquals(200, result.getStatus());
        long taxFileId = draft.getLong("taxfile");
        assertEquals(person.getLong("id"), EntityStore.peek("itc_taxfile", taxFileId).getLong("person"));

        SalaryTaxFileRelServiceHelper.dealSuccessRecords(tmpHelper, result.getSuccessResult());
        // Handling the same successes twice still leaves a single relation.
        SalaryTaxFileRelServiceHelper.dealSuccessRecords(tmpHelper, result.getSuccessResult());
        List<DynamicObject> rels = EntityStore.select(REL, null);
        assertEquals(1, rels.size());
        assertEquals("C", rels.get(0).getString("status"));
        assertEquals(taxFileId, rels.get(0).getLong("taxfile"));
        assertFalse(tmpHelper.isExists(tmpId));
    }

    @Test
    void failedPushCountsTheAttemptAndKeepsTheReason() {
        DynamicObject draft = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_taxfiletmp"));
        draft.set("id", EntityStore.nextId());
        // A draft without a person is refused. The attempt is counted in pushcount, and 400 lands
        // in failreason.
        BaseResult<DynamicObject> result = SalaryTaxFileRelServiceHelper.pushTaxFileToItc(draft, 2);
        assertFalse(result.isSuccess());
        assertEquals("person is required", result.getMessage());
        assertEquals(1, draft.getInt("pushcount"));
        assertEquals(400, draft.getInt("failreason"));

        Map<String, Object> reply = new HashMap<>();
        reply.put("message", String.join("", Collections.nCopies(300, "x")));
        // A 300-character reply message is cut to 254 characters, and failreason is reset to 0.
        SalaryTaxFileRelServiceHelper.packageDefaultFailInfo(reply, draft);
        assertEquals(254, draft.getString("failmsg").length());
        assertEquals(0, draft.getInt("failreason"));
        // A reply with no message gets the default failure text.
        SalaryTaxFileRelServiceHelper.packageDefaultFailInfo(new HashMap<>(), draft);
        assertEquals("网络超时", draft.getString("failmsg"));
    }

    @Test
    void pushFromTempRetriesEligibleDraftsOnThePool() throws InterruptedException {
        // "ok" has failreason 0 and is retried even at pushcount 3. "refused" carries failreason
        // 400 and must be left in place.
        DynamicObject ok = obj("hsas_taxfiletmp", "person", person, "salaryfile", file, "pushcount", 3,
            "failreason", 0);
        DynamicObject refused = obj("hsas_taxfiletmp", "person", person, "pushcount", 0, "failreason", 400);
        // The retry runs on a pool, so the test polls for up to 100 × 50 ms, about 5 seconds,
        // until the ok draft is gone.
        SalaryTaxFileRelServiceHelper.pushTaxFileFormTemp();
        for (int i = 0; i < 100 && EntityStore.peek("hsas_taxfiletmp", ok.getPkValue()) != null; i++) {
            Thread.sleep(50L);
        }
        assertNull(EntityStore.peek("hsas_taxfiletmp", ok.getPkValue()));
        assertTrue(EntityStore.peek("hsas_taxfiletmp", refused.getPkValue()) != null);
        assertEquals(1, EntityStore.select(REL, null).size());
        assertEquals(file.getLong("id"), EntityStore.select(REL, null).get(0).getLong("salaryfile.id"));
    }

    @Test
    void taxFileLookupsGoThroughTheTaxService() {
        DynamicObject tf = taxFile(person, "2024-01-01", "2999-12-31");
        // taxstatus "0" removes this tax file from findTaxFiles results.
        DynamicObject stopped = taxFile(person, "2023-01-01", "2023-12-31");
        stopped.set("taxstatus", "0");
        EntityStore.save(stopped);
        long regionId = region.getLong("id");
        Map<Long, DynamicObject> found = SalaryTaxFileRelServiceHelper.findTaxFiles(regionId,
            Arrays.asList(tf.getLong("id"), stopped.getLong("id")), new HashSet<>(Arrays.asList("number")), false,
            false);
        assertEquals(Collections.singleton(tf.getLong("id")), found.keySet());
        assertEquals(tf.getString("number"), found.get(tf.getLong("id")).getString("number"));
        assertEquals(1, SalaryTaxFileRelServiceHelper.findTaxFilesOfPerson(regionId, person.getLong("id"),
            new HashSet<>(Arrays.asList("id")), Collections.singleton(tf.getLong("id"))).size());

        // this look-up reads "salaryFile" (the host's names are not case-sensitive; the store's are)
        obj(REL, "salaryFile", file, "taxfile", tf.getPkValue(), "status", "C");
        Map<Long, List<DynamicObject>> byFile = SalaryTaxFileRelServiceHelper.findSalaryTaxFileRel(
            Collections.singleton(file.getLong("id")), new HashSet<>(Arrays.asList("boid", "number")));
        assertEquals(tf.getString("number"), byFile.get(file.getLong("id")).get(0).getString("number"));
        // An empty salary-file set returns null instead of an empty map.
        assertNull(SalaryTaxFileRelServiceHelper.findSalaryTaxFileRel(Collections.emptySet(), null));
    }

    @Test
    void saveOrUpdateRelationRepointsAndChecksPeriods() {
        DynamicObject oldTax = taxFile(person, "2020-01-01", "2023-12-31");
        DynamicObject newTax = taxFile(person, "2024-01-01", "2999-12-31");
        DynamicObject oldRel = rel(file, oldTax);
        // Points the existing file at a new tax file and names the relation it replaces. The old
        // relation is set to "E" and the new relation's id comes back under "data".
        Map<String, Object> cond = new HashMap<>();
        cond.put("salaryFile", file.getPkValue());
        cond.put("taxFile", newTax.getPkValue());
        cond.put("oldRelId", oldRel.getPkValue());
        Map<String, Object> result = SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(cond, false);
        assertEquals(Boolean.TRUE, result.get("success"));
        DynamicObject saved = EntityStore.peek(REL, result.get("data"));
        assertEquals(newTax.getLong("id"), saved.getLong("taxFile"));
        assertEquals("E", EntityStore.peek(REL, oldRel.getPkValue()).getString("status"));

        // a tax file whose periods miss every normal salary period
        DynamicObject early = taxFile(person, "2010-01-01", "2010-12-31");
        cond.put("taxFile", early.getPkValue());
        cond.remove("oldRelId");
        // With the period check on, a 2010 tax period never overlaps the salary file's period from
        // 2024, so the call fails.
        result = SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(cond, true);
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("当前人员个税档案正常算税时间段内，无正常算薪人员薪资档案。", result.get("message"));
        cond.remove("taxFile");
        // Dropping taxFile yields the incomplete-parameters message before any look-up.
        assertEquals("参数不完整。", SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(cond, true).get("message"));
        cond.put("taxFile", early.getPkValue());
        // An unknown salary file id gives the salary-file error instead.
        cond.put("salaryFile", 1L);
        assertEquals("人员薪资档案参数错误。",
            SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(cond, true).get("message"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void batchRelateFromTaxSideChecksEachRow() {
        DynamicObject tf = taxFile(person, "2024-01-01", "2999-12-31");
        DynamicObject other = obj("hrpi_person", "name", "Zhao");
        // A salary file with status "E" for another person, which must not be related.
        DynamicObject abandoned = salaryFile(other, "E");
        List<Map<String, Object>> data = new ArrayList<>();
        data.add(row(file.getPkValue(), tf.getPkValue()));
        data.add(row(abandoned.getPkValue(), taxFile(other, "2024-01-01", "2999-12-31").getPkValue()));
        // A row with no salary file id.
        data.add(row(null, tf.getPkValue()));
        Map<String, Object> params = new HashMap<>();
        params.put("data", data);
        Map<String, Object> result = SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(params);
        // Result rows are not in input order: the incomplete row comes back before the abandoned
        // one.
        assertEquals(1, result.get("successRows"));
        assertEquals(2, result.get("failRows"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.get("data");
        assertEquals("参数不完整。", rows.get(1).get("message"));
        assertEquals("个税人员Zhao的薪资档案为已废弃，无法关联。", rows.get(2).get("message"));
        long newRelId = (Long) rows.get(0).get("newRelId");
        assertEquals(tf.getLong("id"), EntityStore.peek(REL, newRelId).getLong("taxfile"));

        // the same pair again: success with the existing relation, counted as re-related
        BaseResult<?> again = SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(tf.getLong("id"),
            file.getLong("id"), null);
        assertTrue(again.isSuccess());
        assertEquals(newRelId, ((Map<String, Object>) again.getData()).get("newRelId"));
        // Null parameters give the same incomplete-parameters message.
        assertEquals("参数不完整。", SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(null).get("message"));
    }

    private static Map<String, Object> row(Object salaryFileId, Object taxFileId) {
        Map<String, Object> row = new HashMap<>();
        row.put("salaryFileId", salaryFileId);
        row.put("taxFileId", taxFileId);
        return row;
    }

    @SuppressWarnings("unchecked")
    @Test
    void matchAndBatchRelateByPerson() {
        DynamicObject tf = taxFile(person, "2024-01-01", "2999-12-31");
        DynamicObject lonely = obj("hrpi_person");
        Map<Long, Long> data = new HashMap<>();
        data.put(person.getLong("id"), tf.getLong("id"));
        // This person has no salary file, and tax id 1 is never created.
        data.put(lonely.getLong("id"), 1L);
        Map<Long, Map<Object, Object>> dateMap = new HashMap<>();
        // Tax file id mapped to a single start date → end date period.
        dateMap.put(tf.getLong("id"), Collections.singletonMap(d("2024-01-01"), d("2999-12-31")));
        Map<String, Object> cond = new HashMap<>();
        cond.put("region", region.getPkValue());
        cond.put("taxfileinfo", data);
        cond.put("dateMap", dateMap);

        // Matching only reports candidates, one item per input person, and writes no relations.
        Map<String, Object> match = SalaryTaxFileRelServiceHelper.matchSalaryFileByTaxFile(cond);
        assertEquals(Boolean.TRUE, match.get("success"));
        List<Map<String, Object>> items = (List<Map<String, Object>>) match.get("data");
        assertEquals(2, items.size());
        assertTrue(EntityStore.select(REL, null).isEmpty());

        // The batch writes one relation, only for the person who has a salary file, and the first
        // item reports status 3.
        Map<String, Object> saved = SalaryTaxFileRelServiceHelper.batchRelateSalaryTaxFile(cond);
        assertEquals(Boolean.TRUE, saved.get("success"));
        assertEquals(1, EntityStore.select(REL, null).size());
        assertEquals(3, ((List<Map<String, Object>>) saved.get("data")).get(0).get("status"));
        // linked already: RELED
        List<Map<String, Object>> again =
            (List<Map<String, Object>>) SalaryTaxFileRelServiceHelper.batchRelateSalaryTaxFile(cond).get("data");
        assertTrue(again.stream().anyMatch(item -> Integer.valueOf(5).equals(item.get("status"))));

        // Region 0 matches no files, so the whole batch fails with a message.
        cond.put("region", 0L);
        assertEquals("个税人员无法匹配到可用的人员薪资档案。",
            SalaryTaxFileRelServiceHelper.batchRelateSalaryTaxFile(cond).get("message"));
    }

    @Test
    void abandonRelationsByIdAndByTaxFile() {
        DynamicObject tf = taxFile(person, "2024-01-01", "2999-12-31");
        DynamicObject r1 = rel(file, tf);
        DynamicObject r2 = rel(salaryFile(person, "C"), taxFile(person, "2024-01-01", "2999-12-31"));
        // An unknown id in the list does not stop the call. Only r2 turns to "E", and r1 stays
        // "C".
        assertTrue(SalaryTaxFileRelServiceHelper.deleteSalaryTaxFileRel(Arrays.asList(r2.getLong("id"), 1L))
            .isSuccess());
        assertEquals("E", EntityStore.peek(REL, r2.getPkValue()).getString("status"));
        assertEquals("C", EntityStore.peek(REL, r1.getPkValue()).getString("status"));
        // Abandoning by tax file catches r1 as well, leaving no relation with status "C".
        assertTrue(SalaryTaxFileRelServiceHelper.deleteSalaryTaxFileRelByTax(Arrays.asList(tf.getLong("id")))
            .isSuccess());
        assertEquals(0, EntityStore.select(REL, new QFilter[] {new QFilter("status", "=", "C")}).size());
        // the after-save hook with nothing to report returns at once
        SalaryTaxFileRelServiceHelper.afterSaveSalTaxFileRel(null, new ArrayList<>());
    }
}
