/*
 * Helper for calculation details and payslips. queryCalDetail counts failed calculation-detail
 * rows per fail type for one record through a parameterised SQL query. hasOnHoldReleaseAgencyBill
 * checks, in batches, whether any live payslip of the given persons is released from hold with
 * agency pay state "1". unApproveHandlePayDetail loads the live payslips, has handlePayDetail tag
 * each calculation person with the smallest code found and fill the caller's two id lists, then
 * abandons or resets payslips by tag and returns only the changed ones, leaving the save to the
 * caller.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsas.common.enums.PayDetailAbandonReasonEnum;
import kd.swc.hsas.common.enums.PayDetailPayEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 核算明细帮助类
 *
 */
public class CalDetailHelper {

	/**
	 * Sentinel tag and default for setPayDetailDisApproveStatus; a payslip whose final tag equals
	 * it is not abandoned.
	 */
	private static final String KEY_EDIT_STATUS = "99";
	/**
	 * 查询核算明细
	 * 
	 * @param calRecordId 核算记录id
	 * @return 失败类型及其数量
	 */
	public Map<String, Integer> queryCalDetail(Long calRecordId) {
		StringBuilder sql = new StringBuilder();

		// Counts rows with FCALSTATUS '2' for one FRECORDID, grouped by FFAILTYPE; the record id
		// is bound as a parameter, not concatenated.
		sql.append("SELECT FFAILTYPE failtype, COUNT(FFAILTYPE) count ");
		sql.append("FROM T_HSAS_CALDETAIL ");
		sql.append("WHERE FCALSTATUS = '2'");
		sql.append("AND FRECORDID = ?");
		sql.append("GROUP BY FFAILTYPE ");

		return SWCDbUtil.query(SWCConstants.SWC_ROUETE, sql.toString(), new Object[] { calRecordId },
				new ResultSetHandler<Map<String, Integer>>() {
					@Override
					public Map<String, Integer> handle(ResultSet rs) throws Exception {
						// Each group yields one entry; a null fail type, if present, becomes a
						// null key.
						Map<String, Integer> result = new HashMap<>(16);
						while (rs.next()) {
							result.put(rs.getString("failtype"), rs.getInt("count"));
						}
						return result;
					}
				});
	}

	public static boolean hasOnHoldReleaseAgencyBill(List<Long> calPersons) {
		boolean flag = false;
		// The persons are checked in chunks of 1000 to bound each IN list; an empty list gives no
		// chunks and returns false.
		List<List<Long>> partition = Lists.partition(calPersons, 1000);
		SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_paydetail");
		QFilter onHoldFilter = new QFilter("onholdstatus", "=", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()));
		QFilter agencyStateFilter = new QFilter("agencypaystate", "=", "1");
		QFilter abandonedStatusFilter = new QFilter("abandonedstatus", "=", false);
		for (List<Long> calPersonPartitions : partition) {
			QFilter calPersonIdFilter = new QFilter("calpersonid", "in", calPersonPartitions);
			calPersonIdFilter.and(onHoldFilter);
			calPersonIdFilter.and(agencyStateFilter);
			calPersonIdFilter.and(abandonedStatusFilter);
			int count = swcDataServiceHelper.count(new QFilter[]{calPersonIdFilter});
			// Stops at the first chunk with a match, so later chunks are never queried.
			if (count > 0) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 反审核时处理工资条：按标记的原因弃置工资条，或将待付工资条回退为保存状态
	 *
	 * @param unPayDetailCalPersonIds 需要处理的算薪人员id列表
	 * @param updateStatusCalPersons  核算明细需要更新状态的算薪人员id列表
	 * @param updateCalStatusCalPersons  核算明细需要更新核算状态的算薪人员id列表
	 * @return 需要保存的工资条
	 */
	@SdkDeprecated
	public static List<DynamicObject> unApproveHandlePayDetail(List<Long> unPayDetailCalPersonIds, List<Long> updateStatusCalPersons, List<Long> updateCalStatusCalPersons) {
		DynamicObject[] payDetails = queryPayDetails(unPayDetailCalPersonIds);
		// handlePayDetail also appends ids to the two caller lists, so they must be mutable; one
		// person can be appended more than once.
		Map<Long, String> tagMap = handlePayDetail(updateStatusCalPersons, updateCalStatusCalPersons, payDetails);
		List<DynamicObject> updatePayDetails = new ArrayList<>(payDetails.length);
		for (DynamicObject payDetail : payDetails) {
			String reasonEnumCode = tagMap.get(payDetail.getLong("calpersonid"));
			// Any tag other than the sentinel abandons the payslip, recording the reason
			// description, and turns a released hold into abandoned.
			if (!SWCStringUtils.equals(KEY_EDIT_STATUS, reasonEnumCode)) {
				payDetail.set("abandonedstatus", true);
				payDetail.set("abandonedres", PayDetailAbandonReasonEnum.getDesc(reasonEnumCode));
				// 已释放的挂起状态改为弃置
				String holdStatus = payDetail.getString("onholdstatus");
				if (StringUtils.equals(holdStatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))) {
					payDetail.set("onholdstatus", String.valueOf(OnHoldStatusEnum.ABANDON.getCode()));
				}
				updatePayDetails.add(payDetail);
			} else if (SWCStringUtils.equals(PayDetailPayEnum.OBLIGATION.getCode(), payDetail.getString("paystate"))) {
				payDetail.set("paystate", PayDetailPayEnum.SAVE.getCode());
				updatePayDetails.add(payDetail);
			}
		}
		return updatePayDetails;
	}

	@NotNull
	private static Map<Long, String> handlePayDetail(List<Long> updateStatusCalPersons,
													 List<Long> updateCalStatusCalPersons, DynamicObject[] payDetails) {
		Map<Long, String> tagMap = new HashMap<>(payDetails.length);
		// Adjustment bills in status C or E do not trigger the adjust-disapprove tag; any other
		// non-empty status does.
		final HashSet<String> accStatusSet = new HashSet<>(Arrays.asList("C", "E"));
		for (DynamicObject payDetail : payDetails) {
			// Released-hold payslips get the relief code when agency pay state is "1", otherwise
			// the sentinel.
			if (SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()), payDetail.getString("onholdstatus"))) {
				if (SWCStringUtils.equals("1", payDetail.getString("agencypaystate"))) {
					setPayDetailDisApproveStatus(tagMap, payDetail.getLong("calpersonid"), PayDetailAbandonReasonEnum.PAY_RELIEF_DISAPPROVE.getCode());
					updateStatusCalPersons.add(payDetail.getLong("calpersonid"));
				} else {
					setPayDetailDisApproveStatus(tagMap, payDetail.getLong("calpersonid"), KEY_EDIT_STATUS);
				}
			}
			// 存在状态不为C、E的调整单时，标记工资条并更新核算明细状态
			String acctModifyStatus = payDetail.getString("acctmodifybill.billstatus");
			if (StringUtils.isNotEmpty(acctModifyStatus) && !accStatusSet.contains(acctModifyStatus)) {
				setPayDetailDisApproveStatus(tagMap, payDetail.getLong("calpersonid"), PayDetailAbandonReasonEnum.ACCOUNT_MODIFY_DISAPPROVE.getCode());
				updateStatusCalPersons.add(payDetail.getLong("calpersonid"));
			}
			if (SWCStringUtils.equals("0", payDetail.getString("agencypaystate")) || SWCStringUtils.equals(BankOfferEnum.UNDEXPORT.getCode(), payDetail.getString("bankofferstatus"))
				|| SWCStringUtils.equals(BankOfferEnum.INVALIDED.getCode(), payDetail.getString("bankofferstatus"))) {
				// "edit" compares greater than "99" ('e' is above '9'), so this call stores "99"
				// for a new person and never replaces a smaller code; the person still goes into
				// updateCalStatusCalPersons.
				setPayDetailDisApproveStatus(tagMap, payDetail.getLong("calpersonid"), "edit");
				updateCalStatusCalPersons.add(payDetail.getLong("calpersonid"));
			}

			if (SWCStringUtils.equals(payDetail.getString("paystate"), PayStateEnum.PAYFAIL.getCode())) {
				setPayDetailDisApproveStatus(tagMap, payDetail.getLong("calpersonid"), PayDetailAbandonReasonEnum.PAYFAIL_DISAPPROVE.getCode());
				updateStatusCalPersons.add(payDetail.getLong("calpersonid"));
			}
		}
		return tagMap;
	}

	private static DynamicObject[] queryPayDetails(List<Long> unPayDetailCalPersonIds) {
		SWCDataServiceHelper payDetailDataServiceHelper = new SWCDataServiceHelper("hsas_paydetail");
		// 根据算薪人员查询工资条
		QFilter calPersonIdsFilter = new QFilter("calpersonid", "in", unPayDetailCalPersonIds);
		// 只查询未弃置的工资条
		calPersonIdsFilter.and(new QFilter("abandonedstatus", "=", false));
		// The select list must hold every field read later, including the referenced adjustment
		// bill status; the id list is sent as one IN filter without chunking.
		return payDetailDataServiceHelper.query("id,paystate,agencypaystate,onholdstatus,bankofferstatus,calpersonid,abandonedstatus,abandonedres,acctmodifybill.billstatus,acctmodifybill.id",
				new QFilter[]{calPersonIdsFilter});
	}

	// 保留已有状态与新状态中字典序较小的一个
	private static void setPayDetailDisApproveStatus(Map<Long, String> payDetailStatusMap, Long calPersonId, String status) {
		// Keeps the smaller string by String.compareTo. With "99" stored and a new code "10", "10"
		// wins; a code above "99" leaves "99" in place.
		String disApproveStatus = payDetailStatusMap.getOrDefault(calPersonId, KEY_EDIT_STATUS);
		payDetailStatusMap.put(calPersonId, disApproveStatus.compareTo(status) < 0 ? disApproveStatus : status);
	}
}
