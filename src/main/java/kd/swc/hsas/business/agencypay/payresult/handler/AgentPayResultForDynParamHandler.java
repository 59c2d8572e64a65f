/*
 * Parses a parameter whose "info" value is an array of DynamicObject bills into one AgentPayResult
 * per entry row. It then reduces the base result map to a single return value for validate-only
 * handlers. The bill-level reason and currency are copied onto every row's result.
 * fillAgentPayResult is called on each result before it is added.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AgentPayResultForDynParamHandler extends AgentPayResultBaseHandler
{
  private static Log logger = LogFactory.getLog(AgentPayResultForDynParamHandler.class);

  /**
   * A null param or a missing "info" returns null, which the base treats as empty: nothing is
   * written and code stays "0". If "info" is not an Object[] of DynamicObject, the cast throws,
   * and the base handler reports that as errorInfo.
   */
  protected List<AgentPayResult> parseParam(Map<String, Object> param)
  {
    if (param == null) {
      logger.info("[PayResult]AgentPayResultForDynParamHandler parseParam param is null...");
      return null;
    }
    Object info = param.get("info");
    if (info == null) {
      logger.info("[PayResult]AgentPayResultForDynParamHandler parseParam info is null...");
      return null;
    }
    Object[] casAgentBillArr = (Object[])info;
    List agentPayResults = Lists.newArrayListWithCapacity(casAgentBillArr.length);
    for (Object casAgentBillObj : casAgentBillArr) {
      DynamicObject casAgentBill = (DynamicObject)casAgentBillObj;
      // Read once per bill, so every row of one bill shares the same fail reason.
      String failReason = casAgentBill.getString("reason");
      DynamicObjectCollection entry = casAgentBill.getDynamicObjectCollection("entry");

      for (DynamicObject ent : entry) {
        long srcBillId = ent.getLong("sourcebillid");
        long srcEntId = ent.getLong("sourceentryid");
        boolean isSuccess = ent.getBoolean("e_issuccess");
        AgentPayResult agentPayResult = new AgentPayResult(srcBillId, srcEntId, isSuccess, failReason);
        agentPayResult.setCasAgentBillEntryId(ent.getLong("id"));
        agentPayResult.setUserId(ent.getLong("payee.id"));
        agentPayResult.setPayCurrencyId(casAgentBill.getLong("currency.id"));
        agentPayResult.setPayAmount(ent.getBigDecimal("e_amount"));

        fillAgentPayResult(agentPayResult);

        agentPayResults.add(agentPayResult);
      }
    }
    return agentPayResults;
  }

  /**
   * Always returns null unless isOnlyValidate is true. In that case it returns null when code is
   * "0", and the errorInfo string otherwise. Example: a validate-only run with one mismatch
   * returns that mismatch's message.
   */
  public Object handPayResult(Map<String, Object> param)
  {
    Object map = super.handPayResult(param);
    if (map != null) {
      Map resultMap = (Map)map;
      if ((isOnlyValidate()) && (!CollectionUtils.isEmpty(resultMap))) {
        String code = MapUtils.getString(resultMap, "code");
        if (StringUtils.equals(code, "0")) {
          return null;
        }
        return MapUtils.getString(resultMap, "errorInfo");
      }
    }
    return null;
  }
}
