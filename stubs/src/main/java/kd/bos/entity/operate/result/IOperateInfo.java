// Stand-in for the host platform's operation message contract: the record id and the message.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
