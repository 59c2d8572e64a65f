// Stand-in for the SDK's enum of calculation item kinds: code and the item entity they live in.
package kd.sdk.swc.hsas.common.enums;

public enum SalaryItemTypeEnum {

    ITEMSL("1", "hsbs_salaryitem"), ITEMSP("2", "hsbs_supportitem"), ITEMBS("3", "hsbs_bizitem"),
    ITEMFT("4", "hsbs_fetchitem");

    private final String code;
    private final String entityCode;

    SalaryItemTypeEnum(String code, String entityCode) {
        this.code = code;
        this.entityCode = entityCode;
    }

    public String getCode() {
        return code;
    }

    public String getEntityCode() {
        return entityCode;
    }

    /** The entry with this code, or null. */
    public static SalaryItemTypeEnum getEnumByCode(String code) {
        for (SalaryItemTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
