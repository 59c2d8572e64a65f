// Stand-in for the salary base library's item data types, with the id of each data-type record.
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {

    NUMBERIC(1010L), TEXT(1020L), DATE(1030L), AMOUNT(1050L);

    private final long dbId;

    DataTypeEnum(long dbId) {
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }
}
