/*
 * Points the bank card on each payment entry of a pay setting at the card id currently on file,
 * and reports the outcome to the error observer. strategyMethod indexes the person's cards as id
 * to sourcevid. It then walks the entryentity rows whose pay category needs a card, and rewrites
 * perbankcard_id where the stored id differs from the mapped one. It returns false with
 * NOT_UPDATE_BANK_CARD when nothing changed. Otherwise it returns true, adding a warning if a
 * referenced card is flagged deleted.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.updateobject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;

/**
 * 更新发放设置中的银行卡
 * 
 */
public class UpdateBankStrategy extends BasePaySettingStrategy {
   
	public UpdateBankStrategy(ErrorResultObserver observer) {
		this.OBSERVER = observer;
	}

	@Override
	public boolean strategyMethod(UpdatePaySettingDTO updatePaySettingDTO) {
		
		DynamicObject salaryFile = updatePaySettingDTO.getSalaryFile();
		DynamicObject paySetting = updatePaySettingDTO.getPaySetting();
		DynamicObjectCollection collection = paySetting.getDynamicObjectCollection("entryentity");
		List<DynamicObject> perBankCardList = updatePaySettingDTO.getPerBankCardList();
		// Keyed by each card's id, with its sourcevid as the value; if two cards share an id, the
		// later one's value is kept.
		Map<Long, Long> perBankCardMap = new HashMap<>(16);
		perBankCardList.forEach(bankCard -> {
			Long id = bankCard.getLong("id");
			Long vId = bankCard.getLong("sourcevid");
			perBankCardMap.put(id, vId);
		});
		
		UpdatePaySettingErrorEnum reasonWarning =  null;
		boolean isUpdate = false;
		// 遍历实发项目设置下分录
		for (DynamicObject payEntry : collection) {
			payEntry.set("salaryitemshow", "salaryitemshow");
			Long payCategoryId = payEntry.getLong("paytype.paycategory.id");
			if(!PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(payCategoryId)) {
				continue;
			}
			// 判断当前银行卡状态
			boolean isDelete = payEntry.getBoolean("perbankcard.isdelete");
			// Only the first deleted card is remembered. The check runs before the zero-id skip
			// below, so an entry can raise the warning without being updated.
			if(reasonWarning == null && isDelete) {
				reasonWarning = UpdatePaySettingErrorEnum.BANK_CARD_DELETE;
			}
			// 重新判断并赋值银行卡
			Long perBankCardId = payEntry.getLong("perbankcard.id");
			if(perBankCardId.longValue() == 0L) {
				continue;
			}
			Long perBankCardBoId = payEntry.getLong("perbankcard.boid");
			// If the entry's boid is not a key in the map, this is null, the comparison fails, and
			// the entry's card is set to null, which counts as an update.
			Long perBankCardIdNow = perBankCardMap.get(perBankCardBoId);
			if(!perBankCardId.equals(perBankCardIdNow)) {
				payEntry.set("perbankcard_id", perBankCardIdNow);
				isUpdate = true;
			}
			
		}
		
		// When no entry changed, a pending deleted-card warning is dropped and only
		// NOT_UPDATE_BANK_CARD is reported.
		if(!isUpdate) {
			OBSERVER.setErrorResult(salaryFile, UpdatePaySettingErrorEnum.NOT_UPDATE_BANK_CARD);
			return false;
		}
		
		if(reasonWarning != null) {
			// Reported at Warning level, so the changed setting is still passed on and the method
			// returns true.
			OBSERVER.setErrorResult(salaryFile, ErrorLevel.Warning, reasonWarning);
		}
		
		updatePaySettingDTO.setPaySetting(paySetting);
		
		return true;
	}

}
