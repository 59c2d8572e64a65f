/*
 * Runs UpdatePaySettingService.updatePaySetting end to end over the in-memory store and checks the
 * progress it leaves in the "hsas" app cache. setUp builds one org, country, person and card, a
 * payout item in a calc rule linked through a payroll scene to a payroll group, and an audited,
 * enabled account config with one rule row paying 100. Each file made by file(status) points at
 * all of these. The current user is set to 3, so the creator of new settings can be checked. The
 * cancel flag is removed before and after each test, so a cancelled run does not affect the next
 * one.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.TestStore;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.PaySettingUpdateProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

class UpdatePaySettingThreadTest {

    /**
     * The tests read progress under "paySettingUpdateProgress_" plus the record id passed to the
     * service.
     */
    private final ISWCAppCache cache = SWCAppCache.get("hsas");
    private DynamicObject org;
    private DynamicObject region;
    private DynamicObject group;
    private DynamicObject person;

    static DynamicObject obj(String entity, Object... kv) {
        return TestStore.save(entity, kv);
    }

    static DynamicObject row(DynamicObjectCollection rows, Object... kv) {
        return TestStore.row(rows, kv);
    }

    /**
     * The number embeds the status, so each test makes at most one file per status.
     */
    DynamicObject file(String status) {
        return obj("hsas_salaryfile", "number", "SF-" + status, "status", status, "org", org, "payrollregion", region,
            "person", person, "payrollgroup", group);
    }

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        RequestContext context = new RequestContext();
        context.setCurrUserId(3L);
        // User 3 is expected as the creator of the settings built here.
        RequestContext.set(context);
        org = obj("bos_org", "name", "Org");
        region = obj("bd_country", "name", "CN");
        person = obj("hrpi_person", "name", "Li", "number", "P1");
        DynamicObject item = obj("hsbs_salaryitem", "name", "Base pay");
        DynamicObject rule = obj("hsas_calrule");
        rule.set("boid", rule.getPkValue());
        row(rule.getDynamicObjectCollection("calruleitementry"), "salaryitem", item, "ispayoutitem", "1");
        // The rule is saved again because its item row was appended after the first save; the
        // group and config below are resaved for the same reason.
        EntityStore.save(rule);
        group = obj("hsas_payrollgrp", "currency", obj("bd_currency", "name", "CNY", "amtprecision", 2));
        row(group.getDynamicObjectCollection("payrollsceneentry"), "payrollscene",
            obj("hsas_payrollscene", "calrule", rule));
        EntityStore.save(group);
        // Status C, enable 1, current version, and the same org and country as the files, so the
        // service finds this config for them.
        DynamicObject cfg = obj("hsas_payaccountcfg", "status", "C", "enable", "1", "iscurrentversion", "1",
            "createorg", org, "country", region);
        row(cfg.getDynamicObjectCollection("opentryentity"), "opsalaryitem", "1", "opsalaryitemdata", item,
            "oppaycurrency", "0", "oppaymentway", "1", "oppayscale", new BigDecimal("100"), "oppaytype",
            obj("hsbs_paytype", "paycategory", 1010L), "opbankpurpose", "0", "oppayrollacrelation", "0");
        EntityStore.save(cfg);
        obj("hrpi_perbankcard", "person", person, "iscurrentversion", "1");
        // Makes sure no cancel flag from an earlier run is left in the shared cache.
        cache.remove("isCancelUpdatePaySetting");
    }

    @AfterEach
    void tearDown() {
        cache.remove("isCancelUpdatePaySetting");
    }

    @Test
    void batchBuildsAndSavesPaySettingsAndReportsProgress() throws Exception {
        // Audited file C gets a new setting, abandoned file E is expected to fail, and saved file
        // A already has a setting that is updated in place.
        DynamicObject audited = file("C");
        DynamicObject abandoned = file("E");
        DynamicObject saved = file("A");
        DynamicObject oldSetting = obj("hsas_paysetting", "salaryfile", saved, "iscurrentversion", "1",
            "status", "A");
        List<Long> ids = Arrays.asList(audited.getLong("id"), abandoned.getLong("id"), saved.getLong("id"));

        UpdatePaySettingService.updatePaySetting("rec1", ids, false);

        PaySettingUpdateProgressInfo progress = cache.get("paySettingUpdateProgress_rec1",
            PaySettingUpdateProgressInfo.class);
        // Status 2, finish 3, success 2 and fail 1: the abandoned file is the single failure.
        assertEquals(Arrays.asList(2, 3, 2, 1), Arrays.asList(progress.getStatus(), progress.getFinish(),
            progress.getSuccess(), progress.getFail()));
        DynamicObject created = EntityStore.select("hsas_paysetting",
            new QFilter[] {new QFilter("salaryfile_id", "=", audited.getPkValue())}).get(0);
        assertEquals("C", created.getString("status"));
        assertEquals(3L, created.getLong("creator_id"));
        assertEquals("1", created.getString("iscurrentversion"));
        DynamicObject entry = created.getDynamicObjectCollection("entryentity").get(0);
        // compareTo ignores scale, so 100 and 100.00 are equal.
        assertEquals(0, new BigDecimal("100").compareTo(entry.getBigDecimal("payrate")));
        assertTrue(entry.getLong("perbankcard.id") > 0L);
        DynamicObject updated = EntityStore.peek("hsas_paysetting", oldSetting.getPkValue());
        assertEquals(1, updated.getDynamicObjectCollection("entryentity").size());
        // The existing setting keeps its saved status A while its entry is rebuilt to one row.
        assertEquals("A", updated.getString("status"));
        assertEquals(1, progress.getErrorResultList().size());
        assertEquals(abandoned.getLong("id"), progress.getErrorResultList().get(0).getSalaryFileId());
    }

    @Test
    void cancelledUpdateOnlyCountsTheBatchAsFinished() throws Exception {
        DynamicObject audited = file("C");
        // With the cancel flag set, the batch is counted as finished but nothing succeeds and no
        // setting is saved.
        cache.put("isCancelUpdatePaySetting", Boolean.TRUE);
        UpdatePaySettingService.updatePaySetting("rec2", Collections.singletonList(audited.getLong("id")), false);
        PaySettingUpdateProgressInfo progress = cache.get("paySettingUpdateProgress_rec2",
            PaySettingUpdateProgressInfo.class);
        assertEquals(Arrays.asList(2, 1, 0), Arrays.asList(progress.getStatus(), progress.getFinish(),
            progress.getSuccess()));
        assertNull(EntityStore.select("hsas_paysetting", null).stream().findFirst().orElse(null));
    }
}
