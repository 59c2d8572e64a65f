package kd.swc.hsas.business.calpayrolltask.entity;

import java.io.Serializable;

/**
 * 接口创建核算任务并核算的结果
 */
public class CreateAndCalResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unionId;
    private Long taskId;
    private String message;

    public CreateAndCalResult(String unionId, Long taskId, String message) {
        this.unionId = unionId;
        this.taskId = taskId;
        this.message = message;
    }

    public String getUnionId() {
        return unionId;
    }
}
