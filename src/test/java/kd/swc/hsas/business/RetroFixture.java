package kd.swc.hsas.business;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.common.constants.CalConstants;

/**
 * Retro test data: one salary file in a retro-enabled payroll group with scenes A (rule whose formula
 * depends on business items BI01, BI02), B (rule without formulas) and C (retro disabled); its
 * calculation-time record starts retro on 2024-01-01 and has an entry for A audited through June 2024
 * with March 2024 as the current period; a retro reason, the audit retro reason and item BI01.
 */
public final class RetroFixture {

    public long fileId;
    public long groupId;
    public long sceneA;
    public long sceneB;
    public long sceneC;
    public long recordId;
    public long reasonId;
    public long bizItemId;
    public long juneId;
    public long marchId;

    public static Date d(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            collection.add(row);
        }
        return collection;
    }

    public static DynamicObject row(Object... keyValues) {
        return TestStore.build("entry", keyValues);
    }

    public static long id(DynamicObject object) {
        return object.getLong("id");
    }

    public static RetroFixture create() {
        RetroFixture f = new RetroFixture();
        f.juneId = id(TestStore.save("hsbs_calperiod", "startdate", d("2024-06-01"), "enddate", d("2024-06-30")));
        f.marchId = id(TestStore.save("hsbs_calperiod", "startdate", d("2024-03-01"), "enddate", d("2024-03-31")));
        long formula = id(TestStore.save("hsas_formula", "dependonbsitem", "BI01,BI02"));
        long ruleA = id(TestStore.save("hsas_calrule", "calruleitementry", rows(row("datasource", "1", "formula", formula))));
        long ruleB = id(TestStore.save("hsas_calrule", "name", "no formulas"));
        f.sceneA = id(TestStore.save("hsas_payrollscene", "isenableretro", true, "calrule", ruleA));
        f.sceneB = id(TestStore.save("hsas_payrollscene", "isenableretro", true, "calrule", ruleB));
        f.sceneC = id(TestStore.save("hsas_payrollscene", "isenableretro", false, "calrule", ruleB));
        f.groupId = id(TestStore.save("hsas_payrollgrp", "status", "C", "enable", "1", "isenableretro", true,
                "payrollsceneentry", rows(row("payrollscene", f.sceneA), row("payrollscene", f.sceneB),
                        row("payrollscene", f.sceneC))));
        f.fileId = id(TestStore.save("hsas_salaryfile", "status", "C", "enable", "1", "paystatus", "1",
                "datastatus", "1", "payrollgroup", f.groupId));
        f.recordId = id(TestStore.save("hsas_caltimerecord", "salaryfile", f.fileId, "retrostartdate", d("2024-01-01"),
                "sceneentity", rows(row("payrollscene", f.sceneA, "auditperiod", f.juneId, "curcalperiod", f.marchId))));
        f.reasonId = id(TestStore.save("hsas_retroreason", "status", "C", "enable", "1", "name", "调薪"));
        TestStore.save("hsas_retroreason", "id", CalConstants.RETRO_REASON_FOR_AUDIT, "status", "C", "enable", "1",
                "name", "审核");
        f.bizItemId = id(TestStore.save("hsbs_bizitem", "uniquecode", "BI01"));
        return f;
    }

    /** The entry of the file's calculation-time record for the scene, as stored. */
    public DynamicObject entry(long sceneId) {
        for (DynamicObject entry : TestStore.load("hsas_caltimerecord", recordId).getDynamicObjectCollection("sceneentity")) {
            if (entry.getLong("payrollscene.id") == sceneId) {
                return entry;
            }
        }
        return null;
    }
}
