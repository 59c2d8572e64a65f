// Stand-in for the salary base library's data types: database id of the data type record and its show type (num, text, date...).
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {

    NUMBERIC(1020L, "num"),
    AMOUNT(1010L, "amount"),
    STRING(1030L, "text"),
    BOOLEAN(1040L, "boolean"),
    DATE(1050L, "date"),
    /** The text type under its other name (the record of STRING). */
    TEXT(1030L, "text");

    private final long dbId;

    private final String code;

    DataTypeEnum(long dbId, String code) {
        this.dbId = dbId;
        this.code = code;
    }

    public long getDbId() {
        return dbId;
    }

    /** The type whose show type code (any case), name or database id is the given text; null when none. */
    public static DataTypeEnum getDataType(String text) {
        if (text == null) {
            return null;
        }
        for (DataTypeEnum type : values()) {
            if (type.code.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text)
                    || String.valueOf(type.dbId).equals(text)) {
                return type;
            }
        }
        return null;
    }
}
