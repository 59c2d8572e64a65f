/*
 * Validate-only handler: isOnlyValidate and isFinishValidate both return true, so the base stops
 * after the bill-entry checks without querying pay details or updating anything. Before those
 * checks it resolves each result's employee id from its user id through HRPIPersonServiceHelper.
 * It then compares currency, amount and employee against the entry's pay detail and salary file.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.hr.hbp.business.openservicehelper.hrpi.HRPIPersonServiceHelper;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackErrorEnum;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;

import org.apache.commons.collections4.MapUtils;

public class SaveValidateResultHandler extends AgentPayResultForDynParamHandler
{
  protected void fillAgentPayResult(AgentPayResult agentPayResult)
  {
  }

  /**
   * Collects the employee ids of every queried entry and asks for their user ids, then inverts the
   * reply into a user-to-employee map. Example: entry employee 100 with reply {100: {user: 7}}
   * gives the result with user 7 employee 100. An unmatched user, or success false, gives 0. That
   * fails the later employee check unless the entry's employee is also 0.
   */
  protected void fillAgentPayResults(List<AgentPayResult> agentPayResults, Map<Long, DynamicObject> payDetailIdAndAgentEntryDynMap)
  {
    Set employeeIdSet = new HashSet(payDetailIdAndAgentEntryDynMap.size());

    payDetailIdAndAgentEntryDynMap.forEach((id, dyn) -> employeeIdSet.add(Long.valueOf(dyn.getLong("salaryfilehis.employee.id"))));

    Map idMaps = new HashMap(16);
    idMaps.put("employee", new ArrayList(employeeIdSet));

    Map resultMap = HRPIPersonServiceHelper.getUserIdByPersonInfo(idMaps);

    Boolean success = (Boolean)resultMap.getOrDefault("success", Boolean.FALSE);
    Map userEmployeeIdMap = new HashMap(employeeIdSet.size());
    if (success.booleanValue()) {
      Map<Long, Map<String, Object>> data = (Map)resultMap.get("data");
      // If two employees map to the same user, the one iterated last wins.
      data.forEach((employeeId, userInfo) -> userEmployeeIdMap.put(MapUtils.getLong(userInfo, "user"), employeeId));
    }

    agentPayResults.forEach(data -> {
      Long employeeId = (Long)userEmployeeIdMap.getOrDefault(data.getUserId(), Long.valueOf(0L));
      data.setEmployeeId(employeeId);
    });
  }

  protected boolean isOnlyValidate()
  {
    return true;
  }

  protected boolean isFinishValidate()
  {
    return true;
  }

  /**
   * Stored state "1" or "-1" fails at once as a repeat. Otherwise all three comparisons run, and
   * each mismatch calls writeBackFail with the same message.
   */
  protected boolean validateAgentPayBill(AgentPayResult payResult, DynamicObject entryDyn)
  {
    String payState = entryDyn.getString("paystate");
    if ((StringUtils.equals(payState, "1")) || (StringUtils.equals(payState, "-1"))) {
      payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.SAVE_PAYINFO_REPEAT.getErrorMsg());
      return false;
    }
    boolean isSuccess = true;

    Long currencyId = payResult.getPayCurrencyId();
    if (!currencyId.equals(Long.valueOf(entryDyn.getLong("paydetail.paycurrency.id")))) {
      payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.SAVE_PAYINFO_ERROR.getErrorMsg());
      isSuccess = false;
    }

    BigDecimal payAmount = payResult.getPayAmount();
    // compareTo ignores scale, so 10.0 and 10.00 count as equal.
    if (payAmount.compareTo(entryDyn.getBigDecimal("paydetail.payamount")) != 0) {
      payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.SAVE_PAYINFO_ERROR.getErrorMsg());
      isSuccess = false;
    }

    Long employeeId = payResult.getEmployeeId();
    if (!employeeId.equals(Long.valueOf(entryDyn.getLong("salaryfilehis.employee.id")))) {
      payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.SAVE_PAYINFO_ERROR.getErrorMsg());
      isSuccess = false;
    }
    return isSuccess;
  }
}
