/*
 * Contract of a handler for payment results that the cash side returns for agency-pay bills.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import java.util.Map;

/**
 * 代发结果处理
 */
public interface IAgentPayResultHandler {

    Object handPayResult(Map<String, Object> param);
}
