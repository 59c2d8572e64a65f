// Stand-in for the salary base library's calculation tip types.
package kd.swc.hsbp.common.enums;

public enum CalTipsTypeEnum {

    DATA_MISSING("1", "数据缺失"), DATA_ABNORMAL("2", "数据异常");

    private final String code;
    private final String desc;

    CalTipsTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
