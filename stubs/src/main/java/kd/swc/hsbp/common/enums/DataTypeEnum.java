// Stand-in for the base library's enum of preset data types with their hsbs_datatype ids.
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {

    AMOUNT(1010L), NUMBERIC(1020L), TEXT(1030L), DATE(1050L);

    private final long dbId;

    DataTypeEnum(long dbId) {
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }
}
