/*
 * One salary file's pay setting on its way through an update: the file, the setting (new or
 * loaded), how it is updated, the pay-account rule of its org and payroll region, the person's bank
 * cards, the calculation currency of its payroll group, its person-range values and the payout
 * salary items of its payroll group.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.PersonRangeDTO;

public class UpdatePaySettingDTO {

    private final Boolean isNew;

    private final DynamicObject salaryFile;

    private DynamicObject paySetting;

    private final UpdatePaySettingEnum updateType;

    private final DynamicObject payRule;

    private final List<DynamicObject> perBankCardList;

    private final DynamicObject calCurrency;

    private PersonRangeDTO personRange;

    private Set<Long> salaryItem;

    public UpdatePaySettingDTO(Boolean isNew, DynamicObject salaryFile, DynamicObject paySetting,
        UpdatePaySettingEnum updateType, DynamicObject payRule, List<DynamicObject> perBankCardList,
        DynamicObject calCurrency) {
        this.isNew = isNew;
        this.salaryFile = salaryFile;
        this.paySetting = paySetting;
        this.updateType = updateType;
        this.payRule = payRule;
        this.perBankCardList = perBankCardList;
        this.calCurrency = calCurrency;
    }

    public Boolean getIsNew() {
        return isNew;
    }

    public DynamicObject getSalaryFile() {
        return salaryFile;
    }

    public DynamicObject getPaySetting() {
        return paySetting;
    }

    public void setPaySetting(DynamicObject paySetting) {
        this.paySetting = paySetting;
    }

    public UpdatePaySettingEnum getUpdateType() {
        return updateType;
    }

    public DynamicObject getPayRule() {
        return payRule;
    }

    public List<DynamicObject> getPerBankCardList() {
        return perBankCardList;
    }

    public DynamicObject getCalCurrency() {
        return calCurrency;
    }

    public PersonRangeDTO getPersonRange() {
        return personRange;
    }

    public void setPersonRange(PersonRangeDTO personRange) {
        this.personRange = personRange;
    }

    public Set<Long> getSalaryItem() {
        return salaryItem;
    }

    public void setSalaryItem(Set<Long> salaryItem) {
        this.salaryItem = salaryItem;
    }
}
