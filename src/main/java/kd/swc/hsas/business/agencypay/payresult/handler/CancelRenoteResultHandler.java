/*
 * Handles cancel-renote results. Each result is prepared with pay state "1" and an empty fail
 * reason. The write-back is allowed only when the bill entry and its pay detail meet the checks
 * below.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackErrorEnum;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;
import kd.swc.hsbp.common.enums.PayStateEnum;

public class CancelRenoteResultHandler extends AgentPayResultForMapParamHandler
{
  protected void fillAgentPayResult(AgentPayResult agentPayResult)
  {
    agentPayResult.setPayState("1");
    agentPayResult.setFailReason("");
  }

  /**
   * Runs before the base handler overwrites the entry's paystate, so this checks the stored value,
   * which must be exactly "-1".
   */
  protected boolean validateAgentPayBill(AgentPayResult payResult, DynamicObject entryDyn)
  {
    String payState = entryDyn.getString("paystate");
    if (!StringUtils.equals(payState, "-1")) {
      payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.CANCELRENOTE_PAYSTATUS.getErrorMsg());
      return false;
    }
    return true;
  }

  /**
   * A detail passes only if it exists and meets all of these: svcdaemoninst id is 0, not
   * abandoned, pay state equal to the PAYFAIL code, account-modify status empty or "E", and
   * agencypaybill id equal to the result's pay bill id. Any failed condition gives the same
   * message. All results are checked.
   */
  protected boolean validatePayDetail(List<AgentPayResult> agentPayResults, Map<Long, DynamicObject> payDetailDynMap)
  {
    // The base handler already returns early on an empty list, so this branch is not reached from
    // it.
    if (CollectionUtils.isEmpty(agentPayResults)) {
      return true;
    }
    boolean isValid = true;
    for (AgentPayResult payResult : agentPayResults) {
      long detailId = payResult.getDetailId();
      DynamicObject detailDyn = payDetailDynMap.get(Long.valueOf(detailId));
      if (detailDyn == null) {
        payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.CANCELRENOTE_DETAIL.getErrorMsg());
        isValid = false;
      }
      else
      {
        long svcDaemonInst = detailDyn.getLong("svcdaemoninst.id");
        boolean abandonedStatus = detailDyn.getBoolean("abandonedstatus");
        boolean isPayFail = StringUtils.equals(detailDyn.getString("paystate"), PayStateEnum.PAYFAIL.getCode());
        String acctModifyBillStatus = detailDyn.getString("acctmodifybill.billstatus");
        boolean isNoAcctModify = (StringUtils.isEmpty(acctModifyBillStatus)) || (StringUtils.equals(acctModifyBillStatus, "E"));

        boolean isNewAgencyBill = payResult.getPayBillId() == detailDyn.getLong("agencypaybill.id");
        if ((svcDaemonInst != 0L) || (abandonedStatus) || 
          (!isPayFail) || (!isNoAcctModify) || (!isNewAgencyBill))
        {
          payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.CANCELRENOTE_DETAILSTATUS.getErrorMsg());
          isValid = false;
        }
      }
    }
    return isValid;
  }
}
