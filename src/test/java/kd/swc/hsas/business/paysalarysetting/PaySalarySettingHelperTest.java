/*
 * Exercises the static helpers of PaySalarySettingHelper against an in-memory entity store:
 * turning rule entry rows into DTOs, looking up configs, currencies, files and bank cards,
 * collecting payout items per payroll group, reading person ranges, switching the enable flag,
 * merging progress into the app cache, the after-build extension, and filling form view entries.
 * Records are created through TestStore with alternating field name and value arguments. The store
 * is emptied before every test, so each test sees only the records it saves itself.
 */
package kd.swc.hsas.business.paysalarysetting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.mvc.form.FormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.TestStore;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.PaySettingUpdateProgressInfo;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsas.common.dto.PaySalAccountConfigDTO;
import kd.swc.hsas.common.dto.PaySalaryDTO;
import kd.swc.hsas.common.dto.PaySettingDTO;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

class PaySalarySettingHelperTest {

    /**
     * Saves a new record of the given entity from name/value pairs and returns it, so its id and
     * pk value can be used at once.
     */
    static DynamicObject obj(String entity, Object... kv) {
        return TestStore.save(entity, kv);
    }

    /**
     * Appends a row to the given entry collection from name/value pairs and returns it, so nested
     * collections of that row can be filled in turn.
     */
    static DynamicObject row(DynamicObjectCollection rows, Object... kv) {
        return TestStore.row(rows, kv);
    }

    @BeforeEach
    void clear() {
        EntityStore.clear();
    }

    @Test
    void ruleRowsBecomeDtosWithMarksAndNames() {
        DynamicObject item = obj("hsbs_salaryitem", "name", "Base pay");
        DynamicObject payType = obj("hsbs_paytype", "paycategory", 1010L);
        DynamicObject cfg = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_payaccountcfg"));
        DynamicObjectCollection rows = cfg.getDynamicObjectCollection("opentryentity");
        // The first row carries mark "0" and a linked item, yet the expected DTO mark is "1", and
        // its name comes from the linked item; pay currency "2" comes through as the currency name
        // and the pay type's category 1010 is copied.
        row(rows, "opsalaryitem", "0", "opsalaryitemdata", item, "oppaycurrency", "2", "oppaytype", payType,
            "oppayscale", new BigDecimal("100"));
        // Without linked item data, the expected name falls back to the mark text "2" and the item
        // id to 0.
        row(rows, "opsalaryitem", "2", "oppaycurrency", "0");
        // The rule content string is passed through unchanged to the rule detail DTO.
        PaySalAccountConfigDTO config = PaySalarySettingHelper.getSpecialRuleDataFormPage(rows, "{}");
        List<PaySalaryDTO> dtos = config.getPaySalaryDTOArrayList();
        assertEquals("1", dtos.get(0).getSalaryItem());
        assertEquals("Base pay", dtos.get(0).getSalaryName());
        assertEquals("2", dtos.get(0).getPayCurrencyName());
        assertEquals(1010L, dtos.get(0).getPayCategoryId());
        assertEquals("2", dtos.get(1).getSalaryName());
        assertEquals(0L, dtos.get(1).getSalaryItemId());
        assertEquals("{}", config.getPayRuleDetailDTO().getRuleContent());

        DynamicObjectCollection special = cfg.getDynamicObjectCollection("subentryentity");
        // Sub entry rows of a special rule are read the same way, with a null second argument, and
        // still take their name from the linked item.
        row(special, "salaryitem", "1", "salaryitemdata", item, "payamount", new BigDecimal("5"));
        assertEquals("Base pay", PaySalarySettingHelper.getSpecialRuleDataToCache(special, null)
            .getPaySalaryDTOArrayList().get(0).getSalaryName());

        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("entryentity");
        DynamicObject card = obj("hrpi_perbankcard");
        // createPaySettingData is expected to copy the ids of the linked item, pay type and card
        // into the DTO, along with the plain mark, show text, rate and payment way.
        row(entries, "salaryitem", item, "salaryitemmark", "1", "salaryitemshow", "Base pay", "payrate",
            BigDecimal.TEN, "perbankcard", card, "paymentway", "2", "paytype", payType);
        PaySettingDTO setting = PaySalarySettingHelper.createPaySettingData(entries).get(0);
        assertEquals(item.getLong("id"), setting.getSalaryItemId());
        assertEquals(BigDecimal.TEN, setting.getPayScale());
        assertEquals("1", setting.getSalaryItemMark());
        assertEquals("Base pay", setting.getSalaryItemName());
        assertEquals("2", setting.getPaymentWay());
        assertEquals(payType.getLong("id"), setting.getPayTypeId());
        assertEquals(card.getLong("id"), setting.getPerBankCardId());

        // Codes "0" and "2" map to fixed labels; any other code, as "1" here, comes back
        // unchanged.
        assertEquals("全部", PaySalarySettingHelper.getSalaryItem("0"));
        assertEquals("其他", PaySalarySettingHelper.getSalaryItem("2"));
        assertEquals("1", PaySalarySettingHelper.getSalaryItem("1"));
        // For 3 rows, every index 0, 1 and 2 is returned.
        assertArrayEquals(new int[] {0, 1, 2}, PaySalarySettingHelper.getDeleteRowIndexes(3));
        DynamicObject setting2 = obj("hsas_paysetting");
        row(setting2.getDynamicObjectCollection("entryentity"), "salaryitemmark", "2");
        // getSalaryItemName reads the mark of the setting's entry row and gives the same label as
        // getSalaryItem("2").
        assertEquals("其他", PaySalarySettingHelper.getSalaryItemName(setting2));
    }

    @Test
    void configFileCurrencyAndCardLookups() {
        DynamicObject org = obj("bos_org");
        DynamicObject country = obj("bd_country");
        DynamicObject cfg = obj("hsas_payaccountcfg", "status", "C", "enable", "1", "country", country,
            "createorg", org, "iscurrentversion", "1");
        // This config differs from the first only in enable "0", so the lookup returning the first
        // one shows that disabled configs are left out.
        obj("hsas_payaccountcfg", "status", "C", "enable", "0", "country", country, "createorg", org,
            "iscurrentversion", "1");
        assertEquals(cfg.getPkValue(), PaySalarySettingHelper.getAuditAndEnableData(org.getLong("id"),
            country.getLong("id")).getPkValue());
        // An org id that no record uses gives null, not an exception.
        assertNull(PaySalarySettingHelper.getAuditAndEnableData(EntityStore.nextId(), country.getLong("id")));

        DynamicObject currency = obj("bd_currency", "name", "CNY", "amtprecision", 2);
        DynamicObject group = obj("hsas_payrollgrp", "currency", currency, "iscurrentversion", "1");
        // The currency is reached through the payroll group's currency field, and its precision of
        // 2 is read back.
        assertEquals(2, PaySalarySettingHelper.getSalaryFileCalCurrency(group.getLong("id")).getInt("amtprecision"));

        DynamicObject file = obj("hsas_salaryfile", "number", "SF-9");
        assertEquals("SF-9", PaySalarySettingHelper.querySalaryFileInfoById(file.getLong("id")).getString("number"));

        DynamicObject person = obj("hrpi_person");
        obj("hrpi_perbankcard", "person", person, "isdelete", false, "iscurrentversion", "1");
        // The second card is flagged deleted, so only one of the person's two cards is expected.
        obj("hrpi_perbankcard", "person", person, "isdelete", true, "iscurrentversion", "1");
        assertEquals(1, PaySalarySettingHelper.queryBankCardAllInfoByPersonId(person.getLong("id")).size());
        // The person's id is passed as a card id here, and no card is found under it.
        assertNull(PaySalarySettingHelper.queryBankCardAllInfoById(person.getLong("id")));
    }

    @Test
    void payoutItemsAreCollectedPerPayrollGroup() {
        // Both rules list item 2, so the expected set for the group is {1, 2, 3}, with the
        // duplicate collapsed.
        DynamicObject ruleA = calRule(1L, 2L);
        DynamicObject ruleB = calRule(2L, 3L);
        DynamicObject group = obj("hsas_payrollgrp");
        for (DynamicObject rule : new DynamicObject[] {ruleA, ruleB}) {
            row(group.getDynamicObjectCollection("payrollsceneentry"), "payrollscene",
                obj("hsas_payrollscene", "calrule", rule));
        }
        // Scene rows were appended after the group was first saved, so it is saved again to store
        // them.
        EntityStore.save(group);
        Map<Long, Set<Long>> map = PaySalarySettingHelper.getPayRollGroupAndItemMap(
            Collections.singleton(group.getLong("id")));
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L)), map.get(group.getLong("id")));
        // An empty set of group ids gives an empty map.
        assertTrue(PaySalarySettingHelper.getPayRollGroupAndItemMap(Collections.emptySet()).isEmpty());
    }

    /**
     * Builds a rule whose boid is its own id, with one payout row per given item id plus one
     * non-payout row whose item must not show up in the result.
     */
    private DynamicObject calRule(long... items) {
        DynamicObject rule = obj("hsas_calrule");
        rule.set("boid", rule.getPkValue());
        for (long item : items) {
            row(rule.getDynamicObjectCollection("calruleitementry"), "salaryitem", obj("hsbs_salaryitem", "id", item),
                "ispayoutitem", "1");
        }
        row(rule.getDynamicObjectCollection("calruleitementry"), "salaryitem", obj("hsbs_salaryitem"),
            "ispayoutitem", "0");
        return EntityStore.save(rule);
    }

    @Test
    void personRangeValuesAreReadForTheRuleFields() {
        DynamicObject file = obj("hsas_salaryfile");
        // The query record shares the salary file's id; empgroup 66 and adminorg 5 are its range
        // values.
        obj("hsas_payaccountpersonquery", "id", file.getPkValue(), "empgroup", 66L, "adminorg", 5L);
        DynamicObject rule = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_payaccountcfg"));
        // The rule filter names only empgroup, so only that field is expected in the range map;
        // adminorg is not read.
        row(rule.getDynamicObjectCollection("specialentryentity"), "rulecontent",
            "{\"filterRow\":[{\"fieldName\":\"empgroup\",\"value\":[{\"value\":66}]}]}");
        Map<Long, PersonRangeDTO> out = new HashMap<>();
        PaySalarySettingHelper.getSalaryFilePersonRangeRule(rule, Collections.singletonList(file.getLong("id")), out);
        assertEquals(Collections.singletonMap("empgroup", 66L), out.get(file.getLong("id")).getDtoNameLangMap());
        // A null rule adds nothing: the map still holds only the earlier file.
        PaySalarySettingHelper.getSalaryFilePersonRangeRule(null, Collections.singletonList(1L), out);
        assertEquals(1, out.size());
    }

    @Test
    void payAccountConfigsAreDisabledByBoid() {
        DynamicObject v1 = obj("hsas_payaccountcfg", "enable", "1");
        v1.set("boid", v1.getPkValue());
        EntityStore.save(v1);
        // A second version sharing v1's boid; disabling by v1's id is expected to reach both
        // versions.
        obj("hsas_payaccountcfg", "boid", v1.getPkValue(), "enable", "1");
        // With true as the second argument, every config ends with enable "0".
        PaySalarySettingHelper.disableOrEnableBo(Collections.singletonList(v1.getLong("id")), true);
        EntityStore.select("hsas_payaccountcfg", null).forEach(v -> assertEquals("0", v.getString("enable")));
    }

    @Test
    void progressIsAddedUpInTheAppCache() {
        ISWCAppCache cache = SWCAppCache.get("hsas-progress-test");
        PaySettingUpdateProgressInfo info = new PaySettingUpdateProgressInfo();
        info.setTotal(4);
        // Progress is keyed by "paySettingUpdateProgress_" plus the record id, here "r1".
        cache.put("paySettingUpdateProgress_r1", info);
        UpdatePaySettingResult result = UpdatePaySettingResult.getInstance();
        result.setSuccessNum(3);
        result.setFailNum(1);
        result.setFinishNum(4);
        result.addSuccessId(9L);
        // The batch result is merged into the cached info: with finish 4 equal to total 4, status
        // 2 is expected, along with the success count and id list.
        PaySalarySettingHelper.updatePaySettingProgressInfo(cache, "r1", result);
        PaySettingUpdateProgressInfo after = cache.get("paySettingUpdateProgress_r1", PaySettingUpdateProgressInfo.class);
        assertEquals(2, after.getStatus());
        assertEquals(3, after.getSuccess());
        assertEquals(Collections.singletonList(9L), after.getSuccessIdList());
        // no progress entry: the result is dropped
        PaySalarySettingHelper.updatePaySettingProgressInfo(cache, "r2", result);
        // No entry is created for the missing key either.
        assertNull(cache.get("paySettingUpdateProgress_r2", PaySettingUpdateProgressInfo.class));
    }

    @Test
    void afterBuildExtensionKeepsWarningsOfReturnedRowsAndErrorsOfOthers() {
        DynamicObject[] settings = new DynamicObject[2];
        List<UpdateErrorResult> errors = new ArrayList<>();
        // Three errors for files 1 to 3: file 1 is a warning, files 2 and 3 are errors; only files
        // 1 and 2 get a pay setting in the array.
        for (long file = 1; file <= 3; file++) {
            UpdateErrorResult error = new UpdateErrorResult(file, "SF" + file, "P", "N");
            error.setErrorLevel(file == 1 ? ErrorLevel.Warning : ErrorLevel.Error);
            error.setErrorReason("r" + file);
            errors.add(error);
            if (file < 3) {
                settings[(int) file - 1] = obj("hsas_paysetting", "salaryfile", obj("hsas_salaryfile", "id", file));
            }
        }
        // Both settings come back; the error of returned file 2 is removed, the warning of file 1
        // stays (now marked EXTRA_DATA), and the error of file 3, which has no setting, stays.
        DynamicObject[] back = PaySalarySettingHelper.invokeAfterRulePaySetting(settings, errors);
        assertEquals(2, back.length);
        assertEquals(Arrays.asList(1L, 3L), Arrays.asList(errors.get(0).getSalaryFileId(), errors.get(1).getSalaryFileId()));
        assertEquals(UpdatePaySettingErrorEnum.EXTRA_DATA, errors.get(0).getErrorEnum());
        assertEquals(ErrorLevel.Warning, errors.get(0).getErrorLevel());
        assertEquals(2, errors.size());
    }

    /**
     * Wraps the data in an anonymous subclass, so a form view can be built on it without a real
     * page.
     */
    static AbstractFormDataModel model(DynamicObject data) {
        return new AbstractFormDataModel(data) {
        };
    }

    @Test
    void formHelpersFillEntriesOfTheView() {
        DynamicObject data = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_paysetting"));
        row(data.getDynamicObjectCollection("entryentity"), "salaryitemmark", "1");
        row(data.getDynamicObjectCollection("entryentity"), "salaryitemmark", "0");
        FormView view = new FormView("p1", model(data));
        // The cached text is expected only on the row whose mark is "1"; the row marked "0" keeps
        // a null show value.
        view.getPageCache().put("salaryitemmark", "Chosen item");
        PaySalarySettingHelper.rebuildData(view);
        assertEquals("Chosen item", data.getDynamicObjectCollection("entryentity").get(0).getString("salaryitemshow"));
        assertNull(data.getDynamicObjectCollection("entryentity").get(1).get("salaryitemshow"));

        // A DTO with item id 11, pay type 22 and relation "2", whose values must land in the
        // page's rule row.
        PaySalaryDTO dto = new PaySalaryDTO("1", 11L, "0", 0L, "1", BigDecimal.ONE, null, 0L, 22L, "0", 0L, "2", 0L);
        dto.setSalaryName("Base pay");
        PaySalAccountConfigDTO config = new PaySalAccountConfigDTO();
        config.setPaySalaryDTOArrayList(Collections.singletonList(dto));
        PaySalarySettingHelper.setSpecialRuleDataToPage(config, view);
        DynamicObject pageRow = data.getDynamicObjectCollection("opentryentity").get(0);
        assertEquals("Base pay", pageRow.getString("opsalaryitemshow"));
        assertEquals(11L, pageRow.getLong("opsalaryitemdata"));
        assertEquals(22L, pageRow.getLong("oppaytype"));
        assertEquals("2", pageRow.getString("oppayrollacrelation"));

        DynamicObjectCollection specials = data.getDynamicObjectCollection("specialentryentity");
        // Two special rows; index 1 in the call below targets the second, whose existing sub row
        // is replaced, leaving one.
        row(specials);
        DynamicObject second = row(specials);
        row(second.getDynamicObjectCollection("subentryentity"), "salaryitem", "old");
        PaySalarySettingHelper.setSpecialRuleDataToSubEntry(1, config, view);
        DynamicObjectCollection subRows = second.getDynamicObjectCollection("subentryentity");
        assertEquals(1, subRows.size());
        assertEquals(11L, subRows.get(0).getLong("salaryitemdata"));
        // Each entry the helpers wrote is reported back as an updated view, in the order of the
        // calls.
        assertEquals(Arrays.asList("entryentity", "opentryentity", "subentryentity"), view.getUpdatedViews());

        FilterGrid grid = new FilterGrid();
        view.putControl("filtergridap", grid);
        // An empty filter grid serializes to an empty string.
        assertEquals("", PaySalarySettingHelper.getFilterGridap(view));
        SimpleFilterRow filterRow = new SimpleFilterRow();
        filterRow.setFieldName("empgroup");
        filterRow.getValue().add(new FilterValue(66));
        grid.getFilterGridState().getFilterCondition().getFilterRow().add(filterRow);
        // After a filter row is added, the grid state is returned as JSON naming the field.
        assertTrue(PaySalarySettingHelper.getFilterGridap(view).contains("\"fieldName\":\"empgroup\""));
    }
}
