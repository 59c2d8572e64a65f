// Stand-in for the base library's enum of how a data type's values are stored, found by show type code.
package kd.swc.hsbp.business.formula.enums;

public enum SaveDataTypeEnum {

    NUM("num"), AMOUNT("amount"), TEXT("text"), DATE("date");

    private final String showType;

    SaveDataTypeEnum(String showType) {
        this.showType = showType;
    }

    /** The show type code of this entry. */
    public String getCodeByEnum() {
        return showType;
    }

    /** The entry whose show type is the given code, or null for an unknown code. */
    public static SaveDataTypeEnum getDataType(String showType) {
        for (SaveDataTypeEnum value : values()) {
            if (value.showType.equals(showType)) {
                return value;
            }
        }
        return null;
    }
}
