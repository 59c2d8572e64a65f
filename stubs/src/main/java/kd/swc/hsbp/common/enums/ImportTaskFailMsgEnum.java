// Stand-in for the salary base library's import-task failure messages: code and the element that failed.
package kd.swc.hsbp.common.enums;

public enum ImportTaskFailMsgEnum {

    CALPERIODTYPE_NOT_EXIST("1", "periodtypename"),
    PAYROLLGROUP_NOT_EXIST("2", "payrollgroup"),
    PAYROLLSCENCE_AND_PAYROLLGROUP_NOT_MATCH("3", "payrollscene"),
    PAYROLLSCENCE_AND_CALPERIODTYPE_NOT_MATCH("4", "payrollscene"),
    CALPERIOD_NOT_EXIST("5", "periodname"),
    CALPERIODTYPE_AND_CALPERIOD_NOT_MATCH("6", "periodname"),
    CALTASK_HAS_MULTIPLE_OPTIONS("7", "caltaskname"),
    UNDEFINE_EXCEPTION("99", "");

    private final String code;
    private final String errorElement;

    ImportTaskFailMsgEnum(String code, String errorElement) {
        this.code = code;
        this.errorElement = errorElement;
    }

    public String getCode() {
        return code;
    }

    public String getErrorElement() {
        return errorElement;
    }
}
