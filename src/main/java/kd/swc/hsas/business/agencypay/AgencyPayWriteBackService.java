/*
 * Writes pay-state changes back from pay details to the records that summarize them.
 * updateCaltablePayState groups the non-abandoned hsas_paydetail rows by calculation person and
 * derives one pay status per person for hsas_calperson.
 * updateDetailWriteBackAgencyPayBillTotalCount recounts the non-abandoned entries on the
 * agency-pay bills of abandoned details. The submit and withdraw methods set a detail's paystate
 * to paying or unpaid, each querying only the fields it changes before writing them back.
 */
package kd.swc.hsas.business.agencypay;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * hsas-代发回写服务
 */
public class AgencyPayWriteBackService {
	
	private static final String PAY_STATE = "paystate";
	
	public void updateCaltablePayState(Set<Long> calPersonIdSet) {
		
		// 查询发放明细
		SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
		QFilter filter = new QFilter("calpersonid", "in", calPersonIdSet);
		// Abandoned placeholder details are left out, so they never affect a person's derived
		// status.
		filter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
		QFilter[] filters = { filter };
		String selectProperties = "paystate,agencypaystate,calpersonid,bankofferstatus";
		DynamicObject[] paydetails = detailHelper.query(selectProperties, filters);
		Map<Long, DynamicObjectCollection> groupMap = Maps.newHashMapWithExpectedSize(16);
		
		// 按"核算人员ID"进行分组
		for (DynamicObject detail : paydetails) {
			long calPersonId = detail.getLong("calpersonid");
			// Details are collected per calpersonid, so every group holds at least one detail.
			DynamicObjectCollection detailCol = groupMap.get(calPersonId);
			if (detailCol == null) {
				detailCol = new DynamicObjectCollection();
			}
			detailCol.add(detail);
			groupMap.put(calPersonId, detailCol);
		}
		writeBackCalPerson(calPersonIdSet, groupMap);
	}
	
	/**
	 * 回写 薪资核算表-核算人员 发放状态
	 * 
	 * @param calPersonIdSet 核算人员ID
	 * @param groupMap 按核算人员分组的发放明细
	 */
	private void writeBackCalPerson(Set<Long> calPersonIdSet, Map<Long, DynamicObjectCollection> groupMap) {
		// 查询核算人员
		SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_calperson");
		
		Map<Long, PayStateEnum> tablePayStateMap = Maps.newHashMapWithExpectedSize(16);
		for (Map.Entry<Long, DynamicObjectCollection> tableDetail : groupMap.entrySet()) {
			Long calPersonId = tableDetail.getKey();
			DynamicObjectCollection detailCol = tableDetail.getValue();
			int unPay = 0;
			int paid = 0;
			int paying = 0;
			int unPrepare = 0;
			int payFail = 0;
			int total = detailCol.size();
			for (DynamicObject detail : detailCol) {
				String paystate = detail.getString("paystate");
				String agencypaystate = detail.getString("agencypaystate");
				String bankofferstatus = detail.getString("bankofferstatus");
				// Each detail is counted by its paystate. Other paystate values match none of the
				// four counters but still count toward total.
				if (SWCStringUtils.equals(paystate, PayStateEnum.UNPAY.getCode())) {
					unPay++;
				} else if (SWCStringUtils.equals(paystate, PayStateEnum.PAID.getCode())) {
					paid++;
				} else if (SWCStringUtils.equals(paystate, PayStateEnum.PAYFAIL.getCode())) {
					payFail++;
				} else if (SWCStringUtils.equals(paystate, PayStateEnum.PAYING.getCode())) {
					paying++;
				}
				// A detail counts as unprepared when it is not yet on an agency-pay bill and its
				// bank offer is either not exported or invalidated.
				if ((!SWCStringUtils.equals(agencypaystate, AgencyPayStateEnum.GENERATED.getCode()))
						&& (SWCStringUtils.equals(bankofferstatus, BankOfferEnum.UNDEXPORT.getCode())
								|| SWCStringUtils.equals(bankofferstatus, BankOfferEnum.INVALIDED.getCode()))) {
					unPrepare++;
				}
			}
			if (total == 0) {
				tablePayStateMap.put(calPersonId, PayStateEnum.UNCREATE);
			} else {
				// When every detail is unpaid, the person gets UNPAY if all of them are unprepared
				// and PREPAREPAY otherwise. For example, 3 unpaid details of which 2 are
				// unprepared give PREPAREPAY.
				if (unPay == total) {
					if (total == unPrepare) {
						tablePayStateMap.put(calPersonId, PayStateEnum.UNPAY);
					} else {
						tablePayStateMap.put(calPersonId, PayStateEnum.PREPAREPAY);
					}
				} else if (paid == total) {
					tablePayStateMap.put(calPersonId, PayStateEnum.PAID);
				} else if (paying > 0 || paid > 0) {
					tablePayStateMap.put(calPersonId, PayStateEnum.PAYING);
				} else if (payFail > 0) {
					tablePayStateMap.put(calPersonId, PayStateEnum.PAYFAIL);
				} else {
					// Remaining mixes, such as unpaid details alongside details in unlisted
					// states, fall back to UNPAY.
					tablePayStateMap.put(calPersonId, PayStateEnum.UNPAY);
				}
			}
		}
		
		String selectFields = "id,paystatus,modifier,modifytime";
		QFilter filter = new QFilter("id", "in", calPersonIdSet);
		// Every requested person gets the current user and time. A person without details has no
		// derived state and keeps the old paystatus.
		DynamicObject[] calList = calHelper.query(selectFields, new QFilter[] { filter });
		DynamicObjectCollection updateCol = new DynamicObjectCollection();
		long currUserId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		for (DynamicObject cal : calList) {
			long calPersonId = cal.getLong("id");
			String paystateStr = null;
			// 过往的发放状态
			String oldPayStateStr = cal.getString("paystatus");
			PayStateEnum payStateEnum = tablePayStateMap.get(calPersonId);
			if (payStateEnum != null) {
				paystateStr = payStateEnum.getCode();
			}
			cal.set("modifier", currUserId);
			cal.set("modifytime", date);
			// paystatus is written only when a state was derived and it differs from the stored
			// one.
			if (SWCStringUtils.isNotEmpty(paystateStr) && !SWCStringUtils.equals(paystateStr, oldPayStateStr)) {
				cal.set("paystatus", paystateStr);
			}
			updateCol.add(cal);
		}
		DynamicObject[] updateArr = new DynamicObject[updateCol.size()];
		updateArr = updateCol.toArray(updateArr);
		// All the loaded persons are updated in one call, including those whose paystatus did not
		// change.
		calHelper.update(updateArr);
	}

	/**
	 * 针对废弃的发放明细，修改代发单 - 总人数
	 *
	 * @param payDetailDys 已经更新过关联代发单和状态的数据
	 */
	public void updateDetailWriteBackAgencyPayBillTotalCount(List<DynamicObject> payDetailDys) {
		if (payDetailDys == null || payDetailDys.isEmpty()) {
			return;
		}

		Set<Long> payDetailIds = new HashSet<>(payDetailDys.size());
		for (DynamicObject payDetailDy : payDetailDys) {
			// Only details whose onholdstatus string equals the abandoned code are used to find
			// the affected bills.
			if (String.valueOf(OnHoldStatusEnum.ABANDON.getCode()).equals(payDetailDy.getString("onholdstatus"))) {
				payDetailIds.add(payDetailDy.getLong("id"));
			}
		}
		if (payDetailIds.isEmpty()) {
			return;
		}

		// 查询发放明细
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
		QFilter qFilter = new QFilter("id", "in", payDetailIds);
		DynamicObject[] payDetails = helper.query("id,agencypaybill.id", qFilter.toArray());
		Set<Long> agencyIds = new HashSet<>(16);
		for (DynamicObject payDetail : payDetails) {
			agencyIds.add(payDetail.getLong("agencypaybill.id"));
		}
		helper = new SWCDataServiceHelper("hsas_agencypaybill");
		QFilter qilter = new QFilter("id", "in", agencyIds);
		DynamicObject[] agencyPayDys = helper.query("totalcount,entryentity,entryentity.paydetail,entryentity.paydetail.onholdstatus", qilter.toArray());
		for (DynamicObject agencyPayDy : agencyPayDys) {
			int total = 0;
			DynamicObjectCollection entryEntity = agencyPayDy.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryEntity) {
				// Counts the entries whose detail is not abandoned and replaces the stored value:
				// 5 entries with 1 abandoned give a totalcount of 4.
				if (OnHoldStatusEnum.ABANDON.getCode() == entry.getInt("paydetail.onholdstatus")) {
					continue;
				}
				total++;
			}
			agencyPayDy.set("totalcount", total);
		}

		// All the affected bills are saved in one call.
		helper.save(agencyPayDys);
	}
	
	/**
	 * 提交后回写明细服务，将明细"发放状态"改为“发放中”
	 * @param detailId 提交的明细ID
	 */
	public void submitCasWriteBackDetail(Set<Long> detailId) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
		QFilter filter = new QFilter("id", "in", detailId);
		QFilter[] filters = { filter };
		// Only paystate is queried and changed before the update.
		DynamicObject[] details = helper.query(PAY_STATE, filters);
		setDetailPaystate(details, PayStateEnum.PAYING);
		helper.update(details);
	}
	
	/**
	 * 撤回后回写明细服务，将明细"发放状态"改为"未发放"
	 * @param detailId 撤回的明细ID
	 */
	public void unSubmitCasWriteBackDetail(Set<Long> detailId) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
		QFilter filter = new QFilter("id", "in", detailId);
		QFilter[] filters = { filter };
		DynamicObject[] details = helper.query(PAY_STATE, filters);
		// Withdrawal resets the same details to UNPAY, the reverse of submitCasWriteBackDetail.
		setDetailPaystate(details, PayStateEnum.UNPAY);
		helper.update(details);
	}

	/**
	 * 设定明细表状态 - “发放状态” 
	 * @param details 明细
	 * @param paystate 发放状态
	 */
	private void setDetailPaystate(DynamicObject[] details, PayStateEnum paystate) {
		// Sets the code in memory only; callers persist the array afterwards.
		for (DynamicObject detail : details) {
			detail.set(PAY_STATE, paystate.getCode());
		}
	}

}
