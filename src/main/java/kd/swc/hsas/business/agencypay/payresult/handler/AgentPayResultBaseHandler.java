/*
 * Turns a pay-result callback into write-backs on agent pay bill entries and their pay details.
 * handPayResult drives the flow: parseParam builds AgentPayResult items, writeResultToAgentBill
 * matches and checks them, and getReturnMsg gathers failures into a two-key map of code and
 * errorInfo. Subclasses supply parsing and per-result filling, and may override the validation
 * hooks and the isOnlyValidate/isFinishValidate switches to stop before pay details are queried or
 * before updatePayStatus is called. Entry objects get their new paystate and failreason in memory
 * before the later checks run.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackErrorEnum;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackHelper;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;

public abstract class AgentPayResultBaseHandler
  implements IAgentPayResultHandler
{
  private static final Log logger = LogFactory.getLog(AgentPayResultBaseHandler.class);

  /**
   * errorInfo is either the ";"-joined fail reasons of results not marked successful, or one
   * message from a caught exception. Any non-empty errorInfo turns code from "0" into "500".
   * Example: three results where one failed with reason R gives code "500" and errorInfo "R". A
   * null result list gives "" and so code "0".
   */
  public Object handPayResult(Map<String, Object> param)
  {
    String code = "0";
    String errorInfo;
    try {
      List<AgentPayResult> agentPayResults = parseParam(param);

      writeResultToAgentBill(agentPayResults, isOnlyValidate());
      errorInfo = getReturnMsg(agentPayResults);

      logger.info("[PayResult]AgentPayResultBaseHandler handPayResult agentPayResults is {}.", agentPayResults);
    } catch (Exception e) {
      logger.info("[PayResult]AgentPayResultBaseHandler handPayResult error:{}", e);

      // Any exception from parsing, querying or writing replaces the per-result reasons with a
      // single message carrying e.getMessage().
      errorInfo = ResManager.loadKDString("薪酬回写异常：%s。", "AgentPayResultBaseHandler_0", "swc-hsas-business", new Object[] { e.getMessage() });
    }

    if (!StringUtils.isEmpty(errorInfo)) {
      code = "500";
    }
    Map resultMap = Maps.newHashMapWithExpectedSize(2);
    resultMap.put("code", code);
    resultMap.put("errorInfo", errorInfo);

    return resultMap;
  }

  protected void writeResultToAgentBill(List<AgentPayResult> agentPayResults, boolean isOnlyValidate)
  {
    if (CollectionUtils.isEmpty(agentPayResults)) {
      logger.info("[PayResult]AgentPayResultBaseHandler writeResultToAgentBill agentPayResults is null...");
      return;
    }

    DynamicObject[] billDyns = AgentPayResultWriteBackHelper.queryAgentPayBill(agentPayResults);
    Map dbAgentPayBillEntryDyn = AgentPayResultWriteBackHelper.transToPayBillEntryMap(billDyns);

    Map payDetailIdAndAgentEntryDynMap = Maps.newHashMapWithExpectedSize(agentPayResults.size());
    // Runs before the loop so subclasses can complete results, for example employee ids, that
    // validateAgentPayBill compares. It receives the entry-id map, not
    // payDetailIdAndAgentEntryDynMap.
    fillAgentPayResults(agentPayResults, dbAgentPayBillEntryDyn);

    // The loop never stops at the first failure, so every result gets its own fail reason.
    boolean isValid = true;
    for (AgentPayResult payResult : agentPayResults) {
      long entryId = payResult.getPayBillEntryId();
      DynamicObject entryDyn = (DynamicObject)dbAgentPayBillEntryDyn.get(Long.valueOf(entryId));
      if (entryDyn == null) {
        payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.COMMON_DATANOTEXIST.getErrorMsg());
        isValid = false;
      }
      else
      {
        if (!validateAgentPayBill(payResult, entryDyn)) {
          isValid = false;
        }
        else
        {
          long detailId = entryDyn.getLong("paydetail.id");
          payResult.setDetailId(detailId);
          payDetailIdAndAgentEntryDynMap.put(Long.valueOf(detailId), entryDyn);

          // Only entries that passed validateAgentPayBill get the new state.
          entryDyn.set("paystate", payResult.getPayState());
          entryDyn.set("failreason", payResult.getFailReason());
        }
      }
    }
    // Any failure stops the write. When both isOnlyValidate and isFinishValidate are true, work
    // ends after the bill-entry checks and pay details are never queried.
    if ((!isValid) || ((isOnlyValidate) && (isFinishValidate()))) {
      return;
    }
    DynamicObject[] detailDyns = AgentPayResultWriteBackHelper.queryPayDetailDyns(payDetailIdAndAgentEntryDynMap.keySet());
    Map payDetailDynMap = AgentPayResultWriteBackHelper.transToIdAndDynMap(detailDyns);

    isValid = validatePayDetail(agentPayResults, payDetailDynMap);
    // Validate-only handlers without isFinishValidate still run the pay-detail checks but return
    // before updatePayStatus.
    if ((!isValid) || (isOnlyValidate)) {
      return;
    }
    AgentPayResultWriteBackHelper.updatePayStatus(billDyns, detailDyns, payDetailIdAndAgentEntryDynMap);
  }

  protected boolean isFinishValidate()
  {
    return false;
  }

  protected boolean validatePayDetail(List<AgentPayResult> agentPayResults, Map<Long, DynamicObject> payDetailDynMap)
  {
    return true;
  }

  protected boolean validateAgentPayBill(AgentPayResult payResult, DynamicObject entryDyn)
  {
    return true;
  }

  protected boolean isOnlyValidate()
  {
    return false;
  }

  protected abstract List<AgentPayResult> parseParam(Map<String, Object> paramMap);

  protected abstract void fillAgentPayResult(AgentPayResult paramAgentPayResult);

  protected void fillAgentPayResults(List<AgentPayResult> agentPayResults, Map<Long, DynamicObject> payDetailIdAndAgentEntryDynMap)
  {
  }

  /**
   * Empty or null input yields "", which handPayResult reads as success.
   */
  private String getReturnMsg(List<AgentPayResult> agentPayResults)
  {
    if (CollectionUtils.isEmpty(agentPayResults)) {
      return "";
    }
    List msgs = (List)agentPayResults.stream().filter(obj -> !obj.isWriteBackSuccess()).map(AgentPayResult::getBackFailReason).collect(Collectors.toList());
    return String.join(";", msgs);
  }
}
