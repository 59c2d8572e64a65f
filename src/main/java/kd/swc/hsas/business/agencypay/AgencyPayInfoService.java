/*
 * Recomputes the total-count field of agency-pay bills after salary calculation results change.
 * adjustAgencyPayInfoPanel maps calculation-table ids to pay-detail ids and loads every agency-pay
 * bill with an entry that references them. It sets totalcount to the number of entries minus the
 * abandoned details, then saves all the bills in one call.
 */
package kd.swc.hsas.business.agencypay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * 代发单信息更新
 *
 */
public class AgencyPayInfoService {

	@SdkDeprecated
	public AgencyPayInfoService() {
	}
	
	/**
	 * 调整银行代发界面的信息面板
	 * @param releasePkList 薪资核算结果表ID
	 */
	@SdkDeprecated
	public void adjustAgencyPayInfoPanel(List<Long> releasePkList){
		List<Long> payDetailIds = queryPayDetailIds(releasePkList);
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_agencypaybill");
		QFilter qFilter = new QFilter("entryentity.paydetail.id", "in", payDetailIds);
		// Loads each bill's entries together with the on-hold status of each entry's pay detail,
		// which the count below needs.
		DynamicObject[] agencyPays = serviceHelper.query("id,totalcount,entryentity,paydetail,entryentity.paydetail.onholdstatus", qFilter.toArray());
		
		for (DynamicObject agencyPay : agencyPays) {
			DynamicObjectCollection dyColl = agencyPay.getDynamicObjectCollection("entryentity");
			int totalCount = dyColl.size();
			int unpayCountofAbandon=0; 
			for (DynamicObject dyObj : dyColl) {
				int onholdStatus = dyObj.getInt("paydetail.onholdstatus");
				// 如果是废弃状态，则累计
				if(onholdStatus== OnHoldStatusEnum.ABANDON.getCode()){
					unpayCountofAbandon++;
				}
			}
			//总人数
			totalCount -= unpayCountofAbandon;
			// A bill with 10 entries, 2 of whose details are abandoned, gets a totalcount of 8.
			agencyPay.set("totalcount", totalCount);
		}
		serviceHelper.save(agencyPays);
	}
	/**
	 * 根据核算结果表ID查询发放明细ID
	 * @param releasePkList 薪资核算结果表ID
	 * @return 发放明细ID
	 */
	private List<Long> queryPayDetailIds(List<Long> releasePkList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
		QFilter filter = new QFilter("caltableid", "in", releasePkList);
		DynamicObject[] payDetails = helper.query("id", filter.toArray());
		// The set removes duplicate ids before the list is returned.
		Set<Long> payDetailIds = new HashSet<>(16);
		for (DynamicObject payDetail : payDetails) {
			payDetailIds.add(payDetail.getLong("id"));
		}
		return new ArrayList<>(payDetailIds);
	}
	
}
