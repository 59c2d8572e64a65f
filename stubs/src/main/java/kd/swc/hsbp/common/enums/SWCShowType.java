// Stand-in for the salary base library's item show types (also used as storage types).
package kd.swc.hsbp.common.enums;

public enum SWCShowType {

    TEXT("text"), NUM("num"), INT("int"), AMOUNT("amount"), DATE("date");

    private final String code;

    SWCShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
