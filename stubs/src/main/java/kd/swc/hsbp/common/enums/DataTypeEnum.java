// Stand-in for the salary base library's item data types with the ids of their preset records.
// Stand-in for the salary base library's data types: database id of the data type record and its show type (num, text, date...).
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {

    TEXT(1010L), NUMBERIC(1020L), AMOUNT(1030L), DATE(1050L);

    private final long dbId;

    DataTypeEnum(long dbId) {
        this.dbId = dbId;
    NUMBERIC(1020L, "num"),
    AMOUNT(1010L, "amount"),
    STRING(1030L, "text"),
    BOOLEAN(1040L, "boolean"),
    DATE(1050L, "date");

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
