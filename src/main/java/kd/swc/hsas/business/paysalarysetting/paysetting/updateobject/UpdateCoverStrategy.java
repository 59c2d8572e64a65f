/*
 * Rebuilds the payment entries of a pay setting from the pay-account rule of the salary file's org
 * and payroll region. The rule rows come from the first special rule whose person range the file
 * falls in, otherwise from the default rule. Each rule row becomes one entry: the salary item
 * (which must be a payout item of the file's payroll group), the currency (the rule's, or the
 * payroll group's calculation currency), payment way, scale, amount (within the currency's
 * precision), subject, type, and for pay categories paid to a bank account the one bank card of
 * the person that fits the rule's card purpose and account relation. A setting whose entries come
 * out the same as before is reported as unchanged and not saved.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.updateobject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;
import kd.swc.hsas.common.dto.PaySalaryDTO;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 按发放规则覆盖发放设置
 */
public class UpdateCoverStrategy extends BasePaySettingStrategy {

    /**
     * Flag compared with the rule row's salary-item, pay-currency, bank-purpose and
     * account-relation markers; only when a marker equals it is the matching id checked or used.
     */
    private static final String MARK_RECORD = "1";

    /**
     * Every reason for not saving, and the card warning, goes to this observer.
     */
    public UpdateCoverStrategy(ErrorResultObserver observer) {
        this.OBSERVER = observer;
    }

    @Override
    public boolean strategyMethod(UpdatePaySettingDTO updatePaySettingDTO) {
        DynamicObject salaryFile = updatePaySettingDTO.getSalaryFile();
        DynamicObject payRule = updatePaySettingDTO.getPayRule();
        // No rule for the file's org and payroll region: the reason names both, and the setting is
        // left untouched.
        if (payRule == null) {
            OBSERVER.setErrorResult(salaryFile, ErrorLevel.Error, UpdatePaySettingErrorEnum.NOT_PAY_RULE,
                MessageFormat.format(UpdatePaySettingErrorEnum.NOT_PAY_RULE.getDesc(),
                    salaryFile.getString("org.name"), salaryFile.getString("payrollregion.name")));
            return false;
        }
        // A special rule wins over the default rule only when the file's person range matches it.
        List<PaySalaryDTO> ruleRows = getRuleRows(payRule, updatePaySettingDTO.getPersonRange());
        if (ruleRows.isEmpty()) {
            // The two-argument overload records this at Error level with the constant's own text.
            OBSERVER.setErrorResult(salaryFile, UpdatePaySettingErrorEnum.NOT_MATCH_RULE);
            return false;
        }
        // A null item set counts as empty, so any rule row flagged as a recorded salary item then
        // fails the check below.
        Set<Long> payoutItems = updatePaySettingDTO.getSalaryItem() == null ? Collections.emptySet()
            : updatePaySettingDTO.getSalaryItem();
        DynamicObject calCurrency = updatePaySettingDTO.getCalCurrency();
        // All entries are built before the setting is touched, so a failing row leaves the
        // existing entries unchanged.
        List<Object[]> entries = new ArrayList<>(ruleRows.size());
        // Only the first bank-card problem is kept; later rows with card problems do not replace
        // it.
        UpdatePaySettingErrorEnum cardWarning = null;
        for (PaySalaryDTO rule : ruleRows) {
            // Rows whose salary-item marker is not the flag skip this check and keep their item as
            // is.
            if (MARK_RECORD.equals(rule.getSalaryItem()) && !payoutItems.contains(rule.getSalaryItemId())) {
                OBSERVER.setErrorResult(salaryFile, ErrorLevel.Error, UpdatePaySettingErrorEnum.SALARY_ITEM_UNUSE,
                    MessageFormat.format(UpdatePaySettingErrorEnum.SALARY_ITEM_UNUSE.getDesc(), rule.getSalaryName()));
                return false;
            }
            // A flagged currency is read from bd_currency for each row; otherwise the payroll
            // group's calculation currency is used, which may be null.
            DynamicObject currency = MARK_RECORD.equals(rule.getPayCurrency())
                ? new SWCDataServiceHelper("bd_currency").queryOne(rule.getPayCurrencyId()) : calCurrency;
            // Example: amount 12.340 strips to 12.34, scale 2, which passes with amtprecision 2;
            // 12.345 has scale 3 and fails. A null amount or currency skips the check.
            if (currency != null && rule.getPayAmount() != null
                && rule.getPayAmount().stripTrailingZeros().scale() > currency.getInt("amtprecision")) {
                OBSERVER.setErrorResult(salaryFile, ErrorLevel.Error, UpdatePaySettingErrorEnum.AMOUNT_ACCURACY,
                    MessageFormat.format(UpdatePaySettingErrorEnum.AMOUNT_ACCURACY.getDesc(),
                        currency.getString("name"), currency.getInt("amtprecision")));
                return false;
            }
            Long cardId = null;
            // Only pay categories listed in NEEDBANKCARDIDS get a card; for the others cardId
            // stays null.
            if (PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(rule.getPayCategoryId())) {
                List<DynamicObject> cards = matchBankCards(rule, updatePaySettingDTO.getPerBankCardList());
                // Only an exact single match is used; zero or several matches leave the entry
                // without a card but still add it.
                if (cards.size() == 1) {
                    cardId = cards.get(0).getLong("id");
                } else if (cardWarning == null) {
                    cardWarning = cards.isEmpty() ? UpdatePaySettingErrorEnum.NOT_BANK_CARD
                        : UpdatePaySettingErrorEnum.MORE_BANK_CARD;
                }
            }
            // The field order of this array is shared with the write loop below and with
            // sameEntries; changing one means changing all three.
            entries.add(new Object[] {rule.getSalaryItem(), rule.getSalaryItemId(), rule.getSalaryName(),
                currency == null ? null : currency.getLong("id"), rule.getPaymentWay(), rule.getPayScale(),
                rule.getPayAmount(), rule.getPaySubjectId(), rule.getPayType(), cardId});
        }

        DynamicObject paySetting = updatePaySettingDTO.getPaySetting();
        DynamicObjectCollection entryRows = paySetting.getDynamicObjectCollection("entryentity");
        // A new setting is always written; an existing one is only rewritten when its entries
        // differ.
        if (!Boolean.TRUE.equals(updatePaySettingDTO.getIsNew()) && sameEntries(entryRows, entries)) {
            // Recorded at Error level, and false keeps the unchanged setting from being saved.
            OBSERVER.setErrorResult(salaryFile, UpdatePaySettingErrorEnum.NOT_UPDATE_RULE);
            return false;
        }
        // All old rows are dropped and rebuilt from the rule, so hand-made rows are not kept.
        entryRows.clear();
        for (Object[] entry : entries) {
            DynamicObject row = entryRows.addNew();
            row.set("salaryitemmark", entry[0]);
            // reference returns null for a null or 0 id, so such fields end up empty.
            row.set("salaryitem", reference("hsbs_salaryitem", (Long) entry[1]));
            row.set("salaryitemshow", entry[2]);
            row.set("currency", reference("bd_currency", (Long) entry[3]));
            row.set("paymentway", entry[4]);
            row.set("payrate", entry[5]);
            row.set("payamount", entry[6]);
            row.set("paysubject", reference("hsbs_paysubject", (Long) entry[7]));
            row.set("paytype", reference("hsbs_paytype", (Long) entry[8]));
            row.set("perbankcard", reference("hrpi_perbankcard", (Long) entry[9]));
        }
        paySetting.set("payrule", reference("hsas_payaccountcfg", payRule.getLong("id")));
        paySetting.set("modifier_id", RequestContext.get().getCurrUserId());
        paySetting.set("modifytime", new Date());
        // The card warning does not stop the update: the method still returns true and the setting
        // is saved with any missing cards left empty.
        if (cardWarning != null) {
            OBSERVER.setErrorResult(salaryFile, ErrorLevel.Warning, cardWarning);
        }
        updatePaySettingDTO.setPaySetting(paySetting);
        return true;
    }

    /**
     * The rows of the first special rule whose person range the file falls in, else the default
     * rule's rows.
     */
    private List<PaySalaryDTO> getRuleRows(DynamicObject payRule, PersonRangeDTO personRange) {
        // Special entries are tried in their stored order and the first match wins; with no person
        // range every special rule is skipped.
        for (DynamicObject special : payRule.getDynamicObjectCollection("specialentryentity")) {
            String ruleContent = special.getString("rulecontent");
            // A special entry with empty rule content never matches.
            if (personRange != null && SWCStringUtils.isNotEmpty(ruleContent)
                && inPersonRange(SerializationUtils.fromJsonString(ruleContent, FilterCondition.class),
                    personRange.getDtoNameLangMap())) {
                return PaySalarySettingHelper.createSpecialRuleData(special.getDynamicObjectCollection("subentryentity"));
            }
        }
        return PaySalarySettingHelper.createDefaultRuleData(payRule.getDynamicObjectCollection("opentryentity"));
    }

    /** Every filter row must hold: the file's value of the field is one of the row's values. */
    private boolean inPersonRange(FilterCondition condition, Map<String, Object> values) {
        // Rows are ANDed and a row's values are ORed; a condition with no filter rows matches
        // every file.
        for (SimpleFilterRow row : condition.getFilterRow()) {
            Object value = values.get(row.getFieldName());
            // Reference values are compared by primary key, the same way as plain values.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            boolean found = false;
            for (FilterValue filterValue : row.getValue()) {
                // Compared as strings, so a Long 5 matches a filter value "5"; a field with no
                // value never matches.
                if (value != null && filterValue.getValue() != null
                    && value.toString().equals(filterValue.getValue().toString())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** The person's cards of the rule's card purpose and account relation (when the rule names them). */
    private List<DynamicObject> matchBankCards(PaySalaryDTO rule, List<DynamicObject> cards) {
        // When neither marker is the flag, every card of the person matches.
        List<DynamicObject> matched = new ArrayList<>(2);
        for (DynamicObject card : cards) {
            if (MARK_RECORD.equals(rule.getBankPurpose())
                && DynamicObject.toLong(card.get("cardpurpose")) != rule.getBankPurposeId()) {
                continue;
            }
            if (MARK_RECORD.equals(rule.getPayrollacRelation())
                && card.getLong("accountrelation.id") != rule.getPayrollacRelationId()) {
                continue;
            }
            matched.add(card);
        }
        return matched;
    }

    /**
     * Compares position by position, so the same entries in a different order count as a change.
     */
    private boolean sameEntries(DynamicObjectCollection rows, List<Object[]> entries) {
        if (rows.size() != entries.size()) {
            return false;
        }
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject row = rows.get(i);
            Object[] entry = entries.get(i);
            // Reads the current row in the same field order as the built entry array.
            Object[] current = {row.getString("salaryitemmark"), row.getLong("salaryitem.id"),
                row.getString("salaryitemshow"), row.getLong("currency.id"), row.getString("paymentway"),
                row.getBigDecimal("payrate"), row.getBigDecimal("payamount"), row.getLong("paysubject.id"),
                row.getLong("paytype.id"), row.getLong("perbankcard.id")};
            for (int j = 0; j < entry.length; j++) {
                if (!sameValue(current[j], entry[j])) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean sameValue(Object current, Object value) {
        // compareTo ignores scale, so 1.0 and 1.00 count as equal.
        if (current instanceof BigDecimal || value instanceof BigDecimal) {
            return DynamicObject.toBigDecimal(current).compareTo(DynamicObject.toBigDecimal(value)) == 0;
        }
        // Both sides are turned into long values before comparing.
        if (current instanceof Long || value instanceof Long) {
            return DynamicObject.toLong(current) == DynamicObject.toLong(value);
        }
        return Objects.equals(current, value);
    }

    /**
     * Builds an object of the entity type holding only its id, which is enough to fill a reference
     * field.
     */
    private DynamicObject reference(String entity, Long id) {
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject reference = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        reference.set("id", id);
        return reference;
    }
}
