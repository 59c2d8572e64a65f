/*
 * Helpers for payroll approval bills: reading their calculation-person entries, calculation tasks
 * and payroll groups, building the default bill name, filling the multi-select task and group
 * fields, and reading or resetting the bill lock status. Comma-separated id strings link the
 * steps: getPayRollGroupStr or getPayRollGroupStrByTaskId turns tasks into a group-id string, and
 * setPayRollGroups parses that string back into rows on the bill. Group permission is checked per
 * bill by loading each bill's group ids and requiring every one of them to be in the permitted
 * set. Bill-setup and person-split steps run through plugin proxies built around
 * ApproveBillExtServiceImpl as the default implementation. The class keeps no state besides the
 * logger.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillExtService;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillSetValueEvent;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillSplitEvent;
import kd.swc.hsas.business.cal.impl.ApproveBillExtServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

public class HSASCalApproveBillHelper {
	
	private static final Log logger = LogFactory.getLog(HSASCalApproveBillHelper.class);
	/**
	 * 根据审批单ids获取审批单明细所有核算人
	 * 
	 * @param approveBillIdList
	 *            需查询的审批单ids
	 * @param calHelper
	 *            核算人helper
	 * @return 审批单明细所有核算人
	 */
	public DynamicObject[] getNeedUpdateCalPersonList(List<Long> approveBillIdList, SWCDataServiceHelper calHelper) {
		SWCDataServiceHelper approveHelper = new SWCDataServiceHelper("hsas_approvebill");
		// 查询审批单明细所有核算人
		DynamicObject[] approveBills = approveHelper.loadDynamicObjectArray(approveBillIdList.toArray());
		List<Long> calPersonIdList = new ArrayList<Long>();
		// Every entry of every loaded bill adds its person id, so a person found in two bills is
		// listed twice; the "in" filter below returns that person once.
		for (DynamicObject approveBill : approveBills) {
			DynamicObjectCollection dynamicObjectCollection = approveBill.getDynamicObjectCollection("calentryentity");
			for (DynamicObject calEntryEntityDy : dynamicObjectCollection) {
				Long calPersonId = calEntryEntityDy.getLong("calpersonid");
				calPersonIdList.add(calPersonId);
			}
		}
		// 根据审批单明细所有核算人来查询核算人信息，包括核算状态和核算结果ID
		return calHelper.query("id,calstatus,calresultid",new QFilter[] { new QFilter("id","in",calPersonIdList) });
	}
	
	/**
	 * 获取未通过审核返回的核算人id
	 * 
	 * @param calTaskIdList
	 * @param unAuditCalPersonMap 如果核算人id所在的审批单未通过审核，则将此核算人放入该map
	 * @return 核算人id与是否在审批单的映射map，如果核算人在审批单，则对应value设为1
	 */
	public Map<Long, Integer> getNotPassCalPersonIds(List<Long> calTaskIdList, Map<Long, Integer> unAuditCalPersonMap) {
		// Only bills that reference at least one of the given tasks are read; a bill is read whole
		// even if only some of its tasks are in calTaskIdList.
		SWCDataServiceHelper approveHelper = new SWCDataServiceHelper("hsas_approvebill");
		String approveBillFields = "id,calentryentity,calpersonid,unauditstatus";
		// 审批单内核算任务
		QFilter filter = new QFilter("caltasks.fbasedataid_id", "in", calTaskIdList);
		// 有效的审批单
		filter.and("billstatus", "=", "E");
		DynamicObject[] calTableList = approveHelper.query(approveBillFields, new QFilter[] {filter});
		
		// Every person on a matching bill maps to 1, whatever their unaudit status, so containsKey
		// is the real test; a person found on several bills keeps value 1.
		Map<Long, Integer> calTableMap = new HashMap<>(16);
		for (DynamicObject dynamicObject : calTableList) {
			DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("calentryentity");
			
			for (DynamicObject calEntryEntityDy : dynamicObjectCollection) {
				String unauditstatus = calEntryEntityDy.getString("unauditstatus");
				Long calPersonId = calEntryEntityDy.getLong("calpersonid");
				// Only entries whose unaudit status is "1" go into the map the caller passed in,
				// which is filled in place and is not returned.
				if("1".equals(unauditstatus)){
					unAuditCalPersonMap.put(calPersonId, 1);
				}
				calTableMap.put(calPersonId,1);
			}
		}
		return calTableMap;
	}
	
	/**
	 * Counts only the primary keys the operation reported as successful; failed rows are not
	 * counted.
	 */
	public int getSuccessSize(OperationResult operationResult) {
		List<Object> successPkIdsObj = operationResult.getSuccessPkIds();
		return successPkIdsObj.size();
	}
	
	public String createDefaultBillName(String orgName,Date date) {
		int year = SWCDateTimeUtils.getYear(date);
		int month = SWCDateTimeUtils.getMonth(date);
		int day = SWCDateTimeUtils.getDay(date);
		StringBuilder sb = new StringBuilder();
		// The year goes in as a string while month and day go in as ints, and the result is joined
		// as orgName, a hyphen, then this date text.
		String dateInfo = ResManager.loadKDString("{0}年{1}月{2}日","HSASCalApproveBillHelper_24","swc-hsas-business",String.valueOf(year),month,day);
        logger.info("calapproveBillName{}",dateInfo);
		return sb.append(orgName).append('-')
				.append(dateInfo)
				.toString();
	}
	
	public static void setCalTasks(DynamicObject approveBillDy, String calTaskIdStr) {
		// Each comma-separated piece must parse with Long.valueOf, so an empty string or a blank
		// piece throws NumberFormatException; "11,12" adds two rows.
		String[] caltaskIds = calTaskIdStr.split(",");
		DynamicObjectCollection caltasks = approveBillDy.getDynamicObjectCollection("caltasks");
		DynamicObjectType dynamicObjectType = caltasks.getDynamicObjectType();
		MainEntityType taskType = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
		for (String caltaskId : caltaskIds) {
			DynamicObject instance = (DynamicObject) dynamicObjectType.createInstance();
			// The task object carries only its id, so the row points to an existing task by id and
			// holds none of its other fields.
			DynamicObject task = (DynamicObject) taskType.createInstance();
			task.set("id", Long.valueOf(caltaskId));
			instance.set("fbasedataid", task);
			// Rows are appended to what the collection already holds, so calling this twice with
			// the same ids adds each task twice.
			caltasks.add(instance);
		}
	}

	public static void setPayRollGroups(DynamicObject approveBillDy, String payRollGroupStr) {
		if (SWCStringUtils.isEmpty(payRollGroupStr)) {
			return;
		}
		String[] payRollGroupStrs = payRollGroupStr.split(",");
		// Collecting into a set drops repeated ids, so "5,5,6" becomes two rows, for 5 and 6; this
		// matters because getPayRollGroupStrByTaskId repeats a group shared by two tasks.
		Set<Long> payRollGroupIds = new HashSet<>(payRollGroupStrs.length);
		for (String payRollGroupId : payRollGroupStrs) {
			payRollGroupIds.add(Long.valueOf(payRollGroupId));
		}
		setPayRollGroups(approveBillDy, payRollGroupIds);
	}

	public static void setPayRollGroups(DynamicObject approveBillDy, Set<Long> payRollGroupIds) {
		DynamicObjectCollection payRollGroups = approveBillDy
				.getDynamicObjectCollection("payrollgroups");
		DynamicObjectType dynamicObjectType = payRollGroups.getDynamicObjectType();
		MainEntityType taskType = EntityMetadataCache.getDataEntityType("hsas_payrollgrp");
		// As in setCalTasks, each row wraps a stub that holds only the group id, and rows are
		// added to any rows already present.
		for (Long payRollGroupId : payRollGroupIds) {
			DynamicObject instance = (DynamicObject) dynamicObjectType.createInstance();
			DynamicObject payRollGroup = (DynamicObject) taskType.createInstance();
			payRollGroup.set("id", payRollGroupId);
			instance.set("fbasedataid", payRollGroup);
			payRollGroups.add(instance);
		}
	}
	
	/**
	 * 校验核算组是否有权限
	 *
	 * @param payrollGrpSetByPermItem 有权限的核算组id的集合
	 * @param payRollGroupIds         被校验的核算组id的集合
	 * @return 无权或未找到，返回false；否则有权返回true
	 */
	public static boolean validateGrpPerm(Set<Long> payrollGrpSetByPermItem, List<Long> payRollGroupIds) {

		// A bill with no groups, or one absent from the loaded map, counts as not permitted.
		if (payRollGroupIds == null || payRollGroupIds.size() == 0) {
			return false;
		}

		// A null permitted set means no restriction, so any non-empty group list passes.
		if (payrollGrpSetByPermItem == null) {
			return true;
		}

		// removeAll changes the caller's list in place; example: groups [3,4] with permitted {3}
		// leave [4], so the result is false.
		payRollGroupIds.removeAll(payrollGrpSetByPermItem);
		return payRollGroupIds.size() == 0;
	}

	/**
	 * 批量校验核算组权限
	 *
	 * @param permItemId     权限项ID
	 * @param approveBillIds 当前进行权限校验的审批单ID
	 * @return 如果未检查到权限，则返回null；检查到权限，如果相应单据无权限，返回false；有权限，返回true
	 */
	public static Map<Long, Boolean> validateGrpPerm(String permItemId, List<Long> approveBillIds) {

		Set<Long> payrollGrpSetByPermItem = SWCPermissionServiceHelper.getPayrollGrpSetByPermItem("/UHMBBGZQ65X", "hsas_approvebill", permItemId);
		// A null set returns null rather than a map, so callers must handle null as well as the
		// per-bill results.
		if (payrollGrpSetByPermItem == null) {
			return null;
		}

		Map<Long, Boolean> approveBillGrpPermMaps = new HashMap<>(approveBillIds.size());

		Map<Long, List<Long>> approveBillPayRollGroupMaps = getApproveBillPayRollGroups(approveBillIds);

		// Iterating over the requested ids, not the loaded bills, gives every requested id an
		// entry; ids with no loaded bill get false.
		for (Long approveBillId : approveBillIds) {
			List<Long> payRollGroupIds = approveBillPayRollGroupMaps.get(approveBillId);
			approveBillGrpPermMaps.put(approveBillId, validateGrpPerm(payrollGrpSetByPermItem, payRollGroupIds));
		}

		return approveBillGrpPermMaps;
	}

	private static Map<Long, List<Long>> getApproveBillPayRollGroups(List<Long> approveBillIds) {

		Map<Long, List<Long>> approveBillPayRollGroupMaps = new HashMap<>(approveBillIds.size());

		SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_approvebill");
		DynamicObject[] query = swcDataServiceHelper.query(
				"id,payrollgroups",
				new QFilter[]{new QFilter("id", "in", approveBillIds)});

		for (DynamicObject approveBill : query) {
			DynamicObjectCollection payrollgroups = approveBill.getDynamicObjectCollection("payrollgroups");

			// A bill with no group rows still maps to an empty list, which the per-bill check then
			// turns into false.
			List<Long> payRollGroupIds = new ArrayList<>(payrollgroups.size());
			for (DynamicObject payrollgroup : payrollgroups) {
				payRollGroupIds.add(payrollgroup.getLong("fbasedataid_id"));
			}
			approveBillPayRollGroupMaps.put(approveBill.getLong("id"), payRollGroupIds);
		}

		return approveBillPayRollGroupMaps;
	}

	public static String getPayRollGroupStrByTaskId(Set<Long> calTaskIds) {
		SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		DynamicObject[] calPayRollTaskArray = swcDataServiceHelper.queryOriginalArray(
				"id,payrollgroup.id",
				new QFilter[]{new QFilter("id", "in", calTaskIds)});
		StringBuilder sb = new StringBuilder();
		// One id per task is appended in query order, with no de-duplication, so two tasks in
		// group 7 give "7,7".
		for (DynamicObject dynamicObject : calPayRollTaskArray) {
			sb.append(dynamicObject.getLong("payrollgroup.id")).append(',');
		}
		String payRollGroupIds;
		// Drops the trailing comma: "7,9," becomes "7,9"; when no task is found the result is the
		// empty string, which setPayRollGroups(String) skips.
		if (sb.length() > 0) {
			payRollGroupIds = sb.substring(0, sb.length() - 1);
		} else {
			payRollGroupIds = sb.toString();
		}
		return payRollGroupIds;
	}

	public static String getPayRollGroupStr(List<CalPayRollTask> calPayRollTasks) {
		// The set removes repeated task ids before the query; the result carries the same format
		// and edge cases as getPayRollGroupStrByTaskId.
		Set<Long> calTaskIds = new HashSet<>(calPayRollTasks.size());
		for (CalPayRollTask calPayRollTask : calPayRollTasks) {
			calTaskIds.add(calPayRollTask.getCalPayRollTaskId());
		}
		return getPayRollGroupStrByTaskId(calTaskIds);
	}

	@SdkDeprecated
	public static List<Long> getCalTask(DynamicObject approveBillDy) {
		List<Long> calTaskIds = new ArrayList<>(10);
		// A null bill returns an empty list instead of throwing.
		if (approveBillDy != null) {
			DynamicObjectCollection caltasks = approveBillDy.getDynamicObjectCollection("caltasks");
			for (DynamicObject caltask : caltasks) {
				calTaskIds.add(caltask.getLong("fbasedataid_id"));
			}
		}
		return calTaskIds;
	}



	public static DynamicObject queyTaskDateById(long taskId) {
		QFilter filter = new QFilter("id", "=", taskId);
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
		// Reads only the payroll date and calculation count of the one task that has this id.
		return helper.queryOne("payrolldate,calcount", new QFilter[]{filter});
	}
	@SdkDeprecated
	public static Map<Long, Set<Long>> queryPayDetails(Set<Long> unPayDetailCalPersonIds) {
		SWCDataServiceHelper payDetailDataServiceHelper = new SWCDataServiceHelper("hsas_paydetail");
		QFilter calPersonIdsFilter = new QFilter("calpersonid", "in", unPayDetailCalPersonIds);
		// Pay details whose abandoned status is true are left out, and persons without any
		// remaining detail have no key in the result.
		calPersonIdsFilter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
		DynamicObject[] payDetails = payDetailDataServiceHelper.query("id, calpersonid", new QFilter[]{calPersonIdsFilter});
		Map<Long, Set<Long>> payDetailMap = new HashMap<>(16);
		// Groups detail ids by person: rows (1,p), (2,p) give p mapped to {1,2}.
		for (DynamicObject payDetail : payDetails) {
			long calPersonId = payDetail.getLong("calpersonid");
			long id = payDetail.getLong("id");
			Set<Long> idSet = payDetailMap.get(calPersonId);
			if (!CollectionUtils.isEmpty(idSet)) {
				idSet.add(id);
				payDetailMap.put(calPersonId, idSet);
			} else {
				Set<Long> payDetailSet = new HashSet<>(16);
				payDetailSet.add(id);
				payDetailMap.put(calPersonId, payDetailSet);
			}
		}
		return payDetailMap;

	}

	/**
	 * 审批单存储bill字段之后调用
	 *
	 * @param approveBillDy
	 * @param calTaskIdList
	 */
	public void afterSetBillData(DynamicObject approveBillDy, List<Long> calTaskIdList) {
		// The empty string is passed as the bill key, so both overloads build the same event.
		afterSetBillData(approveBillDy, calTaskIdList, "");
	}

	/**
	 * 审批单存储bill字段之后调用
	 *
	 * @param approveBillDy
	 * @param calTaskIdList
	 * @param billKey
	 */
	public void afterSetBillData(DynamicObject approveBillDy, List<Long> calTaskIdList, String billKey) {

		// The event carries the bill object itself, so the hook can set values on it directly.
		CreateApproveBillSetValueEvent event = new CreateApproveBillSetValueEvent();
		event.setApproveBillDy(approveBillDy);
		event.setCalTaskIdList(calTaskIdList);
		event.setBillKey(billKey);

		IApproveBillExtService approveBillExtService = new ApproveBillExtServiceImpl();

		HRPluginProxy<IApproveBillExtService> hrPluginProxy = HRPlugInProxyFactory.create(approveBillExtService,
				IApproveBillExtService.class,
				"kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillExtService#afterSetApproveBillData", null);

		// The hook runs through the proxy created for the afterSetApproveBillData extension key,
		// not by calling the default implementation directly; the lambda returns null because
		// nothing is read back.
		hrPluginProxy.callReplaceIfPresent((proxy) -> {
			proxy.afterSetApproveBillData(event);
            return null;
		});
	}

	public static void splitBillCalPerson(CreateApproveBillSplitEvent event) {

		// Same proxy pattern as afterSetBillData, keyed to the splitCalPersonToBill extension
		// point; results are passed back only through the event object.
		IApproveBillExtService approveBillExtService = new ApproveBillExtServiceImpl();

		HRPluginProxy<IApproveBillExtService> hrPluginProxy = HRPlugInProxyFactory.create(approveBillExtService,
				IApproveBillExtService.class,
				"kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillExtService#splitCalPersonToBill", null);

		hrPluginProxy.callReplaceIfPresent((proxy) -> {
			proxy.splitCalPersonToBill(event);
            return null;
		});

	}

	/**
	 * 更新审批单锁定状态为可算 0
	 * 
	 * @param billNoList
	 */
	public static void updateBillLockStatus(List<String> billNoList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
		QFilter filter = new QFilter("billno", "in", billNoList);
		// Bills are matched by bill number, not by id, and every matched bill is saved again even
		// if it was already "0".
		DynamicObject[] bills = helper.query("lockstatus", filter.toArray());
		for (DynamicObject bill : bills) {
			bill.set("lockstatus", "0");
		}
		helper.update(bills);
	}

	/**
	 * 获取已锁定的审批单号
	 * 
	 * @param billIdList
	 */
	public static List<String> checkBillLockStatus(List<Long> billIdList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
		QFilter filter = new QFilter("id", "in", billIdList);
		// Only bills whose lock status is "1" are returned, and only their bill numbers.
		filter.and(new QFilter("lockstatus", "=", "1"));
		DynamicObjectCollection bills = helper.queryOriginalCollection("billno", filter.toArray());
		if (bills != null) {
			return bills.stream().map(data -> data.getString("billno")).collect(Collectors.toList());
		}
		// A null query result gives an empty list, so callers never receive null.
		return new ArrayList<>(10);
	}
	
}
