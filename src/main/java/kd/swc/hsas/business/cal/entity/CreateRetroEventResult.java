/*
 * Serializable result bean for one create-retro-event request: the request's union id, whether it
 * succeeded, a message, and the ids of the retro events created or reused for it. The bean getters
 * give the keys unionId, success, message and retroEventIdList when the result is turned into a map.
 */
package kd.swc.hsas.business.cal.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 生成回溯事件接口结果
 */
public class CreateRetroEventResult implements Serializable {

    private static final long serialVersionUID = -4215867325402180391L;

    private String unionId;

    private boolean success;

    private String message;

    private List<Long> retroEventIdList;

    public CreateRetroEventResult(String unionId, boolean success, String message) {
        this.unionId = unionId;
        this.success = success;
        this.message = message;
    }

    public String getUnionId() {
        return unionId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<Long> getRetroEventIdList() {
        return retroEventIdList;
    }

    public void setRetroEventIdList(List<Long> retroEventIdList) {
        this.retroEventIdList = retroEventIdList;
    }
}
