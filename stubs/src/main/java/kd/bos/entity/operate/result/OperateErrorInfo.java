// Stand-in for the host platform's operation error: the record id and the message of one failure.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private final Object pkValue;
    private final String message;

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }
}
