// Stand-in for the salary base library's stored data types of item values, found by the data type's show type.
package kd.swc.hsbp.business.formula.enums;

public enum SaveDataTypeEnum {

    NUM("num"), AMOUNT("amount"), DATE("date"), TEXT("text");

    private final String code;

    SaveDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCodeByEnum() {
        return code;
    }

    /** The type of a show type; anything unknown is TEXT. */
    public static SaveDataTypeEnum getDataType(String showType) {
        for (SaveDataTypeEnum type : values()) {
            if (type.code.equals(showType)) {
                return type;
            }
        }
        return TEXT;
    }
}
