/*
 * Tests UpdateStrategyService on pay setting DTOs built by hand: the bank-only strategy, which
 * points entry rows at the current card version, and the cover strategy, which rebuilds entries
 * from an account config rule. updatePaySetting returns false when the setting is kept and true
 * when it is dropped, as the assertions below show. Reasons and warnings gather in
 * getUpdateErrorResultList, and the list keeps growing across calls on the same service.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.updateobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.TestStore;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.common.dto.PersonRangeDTO;

class UpdateStrategyServiceTest {

    private DynamicObject file;
    private DynamicObject payType;

    static DynamicObject obj(String entity, Object... kv) {
        return TestStore.save(entity, kv);
    }

    static DynamicObject row(DynamicObjectCollection rows, Object... kv) {
        return TestStore.row(rows, kv);
    }

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        RequestContext.set(new RequestContext());
        // The file's person name "Li" is expected in the error results.
        file = obj("hsas_salaryfile", "number", "SF-1", "person", obj("hrpi_person", "name", "Li", "number", "P1"));
        payType = obj("hsbs_paytype", "paycategory", 1010L);
    }

    @Test
    void bankStrategyPointsEntriesAtTheCurrentCardVersion() {
        // The old card has boid 500 and is flagged deleted; the current card below has id 500 and
        // source version 777.
        DynamicObject oldCard = obj("hrpi_perbankcard", "boid", 500L, "isdelete", true);
        DynamicObject setting = obj("hsas_paysetting");
        // The first row uses pay category 1010 and the second category 1.
        row(setting.getDynamicObjectCollection("entryentity"), "paytype", payType, "perbankcard", oldCard);
        row(setting.getDynamicObjectCollection("entryentity"), "paytype", obj("hsbs_paytype", "paycategory", 1L),
            "perbankcard", oldCard);
        DynamicObject current = obj("hrpi_perbankcard", "id", 500L, "sourcevid", 777L);
        UpdateStrategyService service = new UpdateStrategyService();
        UpdatePaySettingDTO dto = new UpdatePaySettingDTO(false, file, setting, UpdatePaySettingEnum.UPDATE_ONLY_BANK,
            null, Collections.singletonList(current), null);
        assertFalse(service.updatePaySetting(dto));
        DynamicObjectCollection entries = dto.getPaySetting().getDynamicObjectCollection("entryentity");
        // Only the category 1010 row is repointed to version 777; the other row keeps the old
        // card.
        assertEquals(777L, entries.get(0).get("perbankcard_id"));
        assertEquals(oldCard.getPkValue(), entries.get(1).get("perbankcard_id"));
        assertEquals("salaryitemshow", entries.get(1).getString("salaryitemshow"));
        UpdateErrorResult warning = service.getUpdateErrorResultList().get(0);
        // Because the old card is deleted, a warning is recorded and the setting is still kept.
        assertEquals(UpdatePaySettingErrorEnum.BANK_CARD_DELETE, warning.getErrorEnum());
        assertEquals(ErrorLevel.Warning, warning.getErrorLevel());
        assertEquals("Li", warning.getPersonName());

        // the card is current already: nothing to update, the setting is dropped
        DynamicObject same = obj("hrpi_perbankcard", "boid", 600L);
        DynamicObject setting2 = obj("hsas_paysetting");
        row(setting2.getDynamicObjectCollection("entryentity"), "paytype", payType, "perbankcard", same);
        // The current card's source version is the card already in use, so there is nothing to
        // change.
        assertTrue(new UpdateStrategyService().updatePaySetting(new UpdatePaySettingDTO(false, file, setting2,
            UpdatePaySettingEnum.UPDATE_ONLY_BANK, null,
            Collections.singletonList(obj("hrpi_perbankcard", "id", 600L, "sourcevid", same.getPkValue())), null)));
    }

    /**
     * Builds a rule with a main row using payment way "1" and a special row filtered on empgroup
     * 66, whose sub row uses payment way "2", all with the given amount.
     */
    private DynamicObject rule(DynamicObject item, BigDecimal amount) {
        DynamicObject rule = obj("hsas_payaccountcfg");
        row(rule.getDynamicObjectCollection("opentryentity"), "opsalaryitem", "1", "opsalaryitemdata", item,
            "oppaycurrency", "0", "oppaymentway", "1", "oppayamount", amount, "oppaytype", payType,
            "opbankpurpose", "0", "oppayrollacrelation", "0");
        DynamicObject special = row(rule.getDynamicObjectCollection("specialentryentity"), "rulecontent",
            "{\"filterRow\":[{\"fieldName\":\"empgroup\",\"value\":[{\"value\":66}]}]}");
        row(special.getDynamicObjectCollection("subentryentity"), "salaryitem", "1", "salaryitemdata", item,
            "paycurrency", "0", "paymentway", "2", "payamount", amount, "paytype", payType, "bankpurpose", "0",
            "payrollacrelation", "0");
        return EntityStore.save(rule);
    }

    @Test
    void coverStrategyRebuildsEntriesFromTheMatchingRule() {
        DynamicObject item = obj("hsbs_salaryitem", "name", "Base pay");
        DynamicObject currency = obj("bd_currency", "name", "CNY", "amtprecision", 2);
        DynamicObject card = obj("hrpi_perbankcard");
        DynamicObject rule = rule(item, new BigDecimal("10.5"));
        PersonRangeDTO range = new PersonRangeDTO();
        // The range matches the special row's filter, so the sub row is used, which is why payment
        // way "2" is expected.
        range.addDtoNameLangMap("empgroup", 66L);
        UpdateStrategyService service = new UpdateStrategyService();
        UpdatePaySettingDTO dto = new UpdatePaySettingDTO(true, file, obj("hsas_paysetting"),
            UpdatePaySettingEnum.UPDATE_COVER, rule, Collections.singletonList(card), currency);
        dto.setPersonRange(range);
        // Marks the item as usable for the file; without this the cover strategy refuses the rule,
        // as the test below shows.
        dto.setSalaryItem(Collections.singleton(item.getLong("id")));
        assertFalse(service.updatePaySetting(dto));
        DynamicObject entry = dto.getPaySetting().getDynamicObjectCollection("entryentity").get(0);
        assertEquals("2", entry.getString("paymentway"));
        assertEquals(card.getPkValue(), entry.get("perbankcard.id"));
        // The currency comes from the DTO, and the card is the only one given.
        assertEquals(currency.getPkValue(), entry.get("currency.id"));
        assertTrue(service.getUpdateErrorResultList().isEmpty());

        // the same rule again gives the same entries: unchanged, dropped
        UpdatePaySettingDTO again = new UpdatePaySettingDTO(false, file, dto.getPaySetting(),
            UpdatePaySettingEnum.UPDATE_COVER, rule, Collections.singletonList(card), currency);
        again.setPersonRange(range);
        again.setSalaryItem(dto.getSalaryItem());
        assertTrue(service.updatePaySetting(again));
        // The error for the unchanged setting is the first one, since the earlier call recorded
        // none.
        assertEquals(UpdatePaySettingErrorEnum.NOT_UPDATE_RULE, service.getUpdateErrorResultList().get(0).getErrorEnum());
    }

    @Test
    void coverStrategyRefusesWhatTheRuleCannotGive() {
        DynamicObject item = obj("hsbs_salaryitem", "name", "Base pay");
        DynamicObject currency = obj("bd_currency", "name", "CNY", "amtprecision", 2);
        UpdateStrategyService service = new UpdateStrategyService();
        // Two cards for one person; only the last DTO is expected to get past the earlier checks
        // and reach the card choice.
        List<DynamicObject> twoCards = Arrays.asList(obj("hrpi_perbankcard"), obj("hrpi_perbankcard"));
        // Without a rule, the setting is dropped with NOT_PAY_RULE.
        UpdatePaySettingDTO noRule = new UpdatePaySettingDTO(true, file, obj("hsas_paysetting"),
            UpdatePaySettingEnum.UPDATE_COVER, null, twoCards, currency);
        // No usable salary items are set, so the rule's payout item is refused for this file.
        UpdatePaySettingDTO notPayout = new UpdatePaySettingDTO(true, file, obj("hsas_paysetting"),
            UpdatePaySettingEnum.UPDATE_COVER, rule(item, BigDecimal.ONE), twoCards, currency);
        // 1.234 has three decimals but the currency allows 2, so the amount check fails.
        UpdatePaySettingDTO precision = new UpdatePaySettingDTO(true, file, obj("hsas_paysetting"),
            UpdatePaySettingEnum.UPDATE_COVER, rule(item, new BigDecimal("1.234")), twoCards, currency);
        precision.setSalaryItem(Collections.singleton(item.getLong("id")));
        // With everything else valid, two cards only give a MORE_BANK_CARD warning and the setting
        // is kept.
        UpdatePaySettingDTO twoCardsDto = new UpdatePaySettingDTO(true, file, obj("hsas_paysetting"),
            UpdatePaySettingEnum.UPDATE_COVER, rule(item, BigDecimal.ONE), twoCards, currency);
        twoCardsDto.setSalaryItem(Collections.singleton(item.getLong("id")));
        assertTrue(service.updatePaySetting(noRule));
        assertTrue(service.updatePaySetting(notPayout));
        assertTrue(service.updatePaySetting(precision));
        assertFalse(service.updatePaySetting(twoCardsDto));
        // One service ran all four calls, so the errors appear in call order.
        List<UpdateErrorResult> errors = service.getUpdateErrorResultList();
        assertEquals(UpdatePaySettingErrorEnum.NOT_PAY_RULE, errors.get(0).getErrorEnum());
        assertEquals("规则设置中的实发项目Base pay档案不可用，生成发放设置失败。", errors.get(1).getErrorReason());
        assertEquals("生成发放设置失败：发放规则中设置的“发放金额”与CNY金额精度要求（2位小数）不匹配。", errors.get(2).getErrorReason());
        assertEquals(UpdatePaySettingErrorEnum.MORE_BANK_CARD, errors.get(3).getErrorEnum());
        assertEquals(ErrorLevel.Warning, errors.get(3).getErrorLevel());
    }
}
