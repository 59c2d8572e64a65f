/*
 * Mutable result bean carrying a union id, a message and a list of person ids; it is Serializable
 * with a fixed version id and performs no checks.
 */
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

    public AddPersonResult() {
    }

    /**
     * Fills all three fields at once; any of them may be null, and the list is kept by reference
     * rather than copied.
     */
    public AddPersonResult(String unionId, String message, List<Long> personIdList) {
        this.unionId = unionId;
        this.message = message;
        this.personIdList = personIdList;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Long> getPersonIdList() {
        return personIdList;
    }

    public void setPersonIdList(List<Long> personIdList) {
        this.personIdList = personIdList;
    }
}
