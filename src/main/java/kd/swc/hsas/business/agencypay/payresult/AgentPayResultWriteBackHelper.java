/*
 * Data access of the agent-pay result write-back: loads the agency-pay bills and pay details a
 * batch of results names, indexes them by id, and saves the written-back pay states on both.
 */
package kd.swc.hsas.business.agencypay.payresult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 代发结果回写帮助类
 */
public class AgentPayResultWriteBackHelper {

    private static final Log logger = LogFactory.getLog(AgentPayResultWriteBackHelper.class);

    /**
     * Only static helpers; the class is never instantiated.
     */
    private AgentPayResultWriteBackHelper() {
    }

    /**
     * 查询结果涉及的薪资代发单（含分录）
     */
    public static DynamicObject[] queryAgentPayBill(List<AgentPayResult> agentPayResults) {
        // A set, so several results on one bill load that bill once; for example, results on bills
        // 7, 7 and 9 query ids {7, 9}.
        Set<Long> billIds = new HashSet<>(agentPayResults.size());
        for (AgentPayResult result : agentPayResults) {
            billIds.add(result.getPayBillId());
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_agencypaybill");
        // Selects only the entry fields the write-back reads or sets: pay state, fail reason, the
        // linked pay detail with its currency and amount, and the employee of the salary file
        // history.
        return helper.query("id,entryentity.id,entryentity.paystate,entryentity.failreason,entryentity.paydetail.id,"
                + "entryentity.paydetail.paycurrency.id,entryentity.paydetail.payamount,"
                + "entryentity.salaryfilehis.employee.id", new QFilter[] {new QFilter("id", "in", billIds)});
    }

    /**
     * 分录ID -> 分录
     */
    public static Map<Long, DynamicObject> transToPayBillEntryMap(DynamicObject[] billDyns) {
        Map<Long, DynamicObject> entryMap = new HashMap<>(16);
        // A null bill array gives an empty map rather than an error.
        if (billDyns == null) {
            return entryMap;
        }
        for (DynamicObject bill : billDyns) {
            // Entries of all bills go into one map, so an entry is looked up by its id without
            // knowing its bill.
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                entryMap.put(entry.getLong("id"), entry);
            }
        }
        return entryMap;
    }

    /**
     * 查询发放明细
     */
    public static DynamicObject[] queryPayDetailDyns(Set<Long> detailIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Besides the pay state and fail reason that updatePayStatus overwrites, it loads each
        // detail's abandoned status, account-modify bill status and agency-pay bill.
        return helper.query("id,svcdaemoninst,abandonedstatus,paystate,failreason,acctmodifybill.billstatus,agencypaybill",
                new QFilter[] {new QFilter("id", "in", detailIds)});
    }

    /**
     * ID -> 数据
     */
    public static Map<Long, DynamicObject> transToIdAndDynMap(DynamicObject[] dyns) {
        Map<Long, DynamicObject> idMap = new HashMap<>(16);
        if (dyns == null) {
            return idMap;
        }
        for (DynamicObject dyn : dyns) {
            // A repeated id keeps the last object.
            idMap.put(dyn.getLong("id"), dyn);
        }
        return idMap;
    }

    /**
     * 保存代发单分录的发放状态，并回写到发放明细
     */
    public static void updatePayStatus(DynamicObject[] billDyns, DynamicObject[] detailDyns,
            Map<Long, DynamicObject> payDetailIdAndAgentEntryDynMap) {
        // Bills are saved first. Then each detail copies the pay state and fail reason of the
        // entry that the map links to its id. Details with no entry in the map keep their values
        // but are still passed to update.
        new SWCDataServiceHelper("hsas_agencypaybill").save(billDyns);
        for (DynamicObject detail : detailDyns) {
            DynamicObject entry = payDetailIdAndAgentEntryDynMap.get(detail.getLong("id"));
            if (entry == null) {
                continue;
            }
            detail.set("paystate", entry.getString("paystate"));
            detail.set("failreason", entry.getString("failreason"));
        }
        new SWCDataServiceHelper("hsas_paydetail").update(detailDyns);
        // Logs only the counts, not the ids.
        logger.info("[PayResult]AgentPayResultWriteBackHelper updatePayStatus bills {}, details {}.",
                billDyns.length, detailDyns.length);
    }
}
