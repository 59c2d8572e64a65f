// Stand-in for the salary base library's value types of data grade conditions and results (the value type's number).
package kd.swc.hsbp.business.datagrade.enums;

public enum DataGradeValueTypeEnum {

    AMOUNT("1"),
    DECIMAL("2"),
    TEXT("3"),
    DATE("4");

    private final String code;

    DataGradeValueTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
