/*
 * Parses a map-shaped payment-result callback: param "info" is a list of maps, one per
 * agency-pay bill entry, with sourcebillid, sourceentryid, issuccess and reason. Each gives one
 * AgentPayResult that the subclass fills in.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;

/**
 * Map 参数的代发结果处理
 */
public abstract class AgentPayResultForMapParamHandler extends AgentPayResultBaseHandler {

    private static final Log logger = LogFactory.getLog(AgentPayResultForMapParamHandler.class);

    @Override
    @SuppressWarnings("unchecked")
    protected List<AgentPayResult> parseParam(Map<String, Object> param) {
        if (param == null || !(param.get("info") instanceof List)) {
            logger.info("[PayResult]AgentPayResultForMapParamHandler parseParam info is null...");
            return null;
        }
        List<Map<String, Object>> infos = (List<Map<String, Object>>) param.get("info");
        List<AgentPayResult> agentPayResults = new ArrayList<>(infos.size());
        for (Map<String, Object> info : infos) {
            AgentPayResult agentPayResult = new AgentPayResult(MapUtils.getLongValue(info, "sourcebillid"),
                    MapUtils.getLongValue(info, "sourceentryid"), MapUtils.getBooleanValue(info, "issuccess"),
                    MapUtils.getString(info, "reason", ""));
            fillAgentPayResult(agentPayResult);
            agentPayResults.add(agentPayResult);
        }
        return agentPayResults;
    }
}
