/*
 * Receives insurance-data messages from the message queue, casts each payload to a map and passes
 * it to InsuranceDataServiceHelper.dealInsuranceMsg, logging when it starts and ends. Any
 * exception from the helper is logged and rethrown as a KDBizException that carries the original
 * message, so a failure reaches the caller. The acker is never called here.
 */
package kd.swc.hsas.business.mq;

import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hsas.business.insurancedata.InsuranceDataServiceHelper;

public class InsuranceDataConsumer implements MessageConsumer {

    private static final Log log = LogFactory.getLog(InsuranceDataConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        // The unchecked cast expects a Map payload. Any other type throws ClassCastException here,
        // before the try block, so that error is not logged or wrapped.
        consumeMessage((Map) message);
    }

    private void consumeMessage(Map<String, Object> message) {

        log.info("InsuranceDataConsumer.consumeMessage start");
        try {
            InsuranceDataServiceHelper service = new InsuranceDataServiceHelper();
            service.dealInsuranceMsg(message);
        } catch (Exception ex) {
            log.error("InsuranceDataConsumer.consumeMessage error: ", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
        log.info("InsuranceDataConsumer.consumeMessage end");
    }
}
