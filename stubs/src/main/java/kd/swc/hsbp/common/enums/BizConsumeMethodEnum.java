// Stand-in for the salary base library's consume methods of a business item (how several records reduce to one value).
package kd.swc.hsbp.common.enums;

public enum BizConsumeMethodEnum {

    SUM("1"), AVE("2"), MAX("3"), MIN("4"), NEWEST("5"), EARLIEST("6");

    private final String code;

    BizConsumeMethodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
