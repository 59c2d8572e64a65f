/*
 * Applies the update strategy that fits each pay setting: a setting whose bank cards were changed
 * by hand only gets its cards refreshed (UpdateBankStrategy); any other setting is rebuilt from the
 * pay-account rule (UpdateCoverStrategy). The service is the strategies' observer and collects the
 * reason for every setting that was not (or not cleanly) updated.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.updateobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;

public class UpdateStrategyService implements ErrorResultObserver {

    private final List<UpdateErrorResult> updateErrorResultList = new ArrayList<>(10);

    /**
     * 更新发放设置
     *
     * @return true when the setting failed or did not change, so the caller must not save it
     */
    public boolean updatePaySetting(UpdatePaySettingDTO updatePaySettingDTO) {
        BasePaySettingStrategy strategy;
        if (UpdatePaySettingEnum.UPDATE_ONLY_BANK == updatePaySettingDTO.getUpdateType()) {
            strategy = new UpdateBankStrategy(this);
        } else {
            strategy = new UpdateCoverStrategy(this);
        }
        return !strategy.strategyMethod(updatePaySettingDTO);
    }

    public List<UpdateErrorResult> getUpdateErrorResultList() {
        return updateErrorResultList;
    }

    @Override
    public void setErrorResult(DynamicObject salaryFile, UpdatePaySettingErrorEnum errorEnum) {
        setErrorResult(salaryFile, ErrorLevel.Error, errorEnum);
    }

    @Override
    public void setErrorResult(DynamicObject salaryFile, ErrorLevel errorLevel, UpdatePaySettingErrorEnum errorEnum) {
        setErrorResult(salaryFile, errorLevel, errorEnum, errorEnum.getDesc());
    }

    @Override
    public void setErrorResult(DynamicObject salaryFile, ErrorLevel errorLevel, UpdatePaySettingErrorEnum errorEnum,
        String errorReason) {
        UpdateErrorResult result = new UpdateErrorResult(salaryFile.getLong("id"), salaryFile.getString("number"),
            salaryFile.getString("person.name"), salaryFile.getString("person.number"));
        result.setErrorLevel(errorLevel);
        result.setErrorReason(errorReason);
        result.setErrorEnum(errorEnum);
        updateErrorResultList.add(result);
    }
}
