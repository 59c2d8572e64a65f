// Stand-in for the salary base library's item data types with the ids of their preset records.
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {

    TEXT(1010L), NUMBERIC(1020L), AMOUNT(1030L), DATE(1050L);

    private final long dbId;

    DataTypeEnum(long dbId) {
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }
}
