package kd.swc.hsas.business.calpayrolltask.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 接口向已有核算任务添加薪资档案的结果
 */
public class AddPersonResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unionId;
    private String message;
    private List<Long> personIdList;

    public AddPersonResult(String unionId, String message, List<Long> personIdList) {
        this.unionId = unionId;
        this.message = message;
        this.personIdList = personIdList;
    }

    public String getMessage() {
        return message;
    }
}
