// Stand-in for the SDK's salary item kinds: item master entity and the result-table entry fields of each kind.
package kd.sdk.swc.hsas.common.enums;

public enum SalaryItemTypeEnum {

    ITEMSL("SL", "hsbs_salaryitem", "hsas_caltableentry", "salaryitem"),
    ITEMBS("BS", "hsbs_bizitem", "hsas_calbsentry", "bizitem"),
    ITEMFT("FT", "hsbs_fetchitem", "hsas_calftentry", "fetchitem");

    private final String code;
    private final String entityCode;
    private final String entryCode;
    private final String itemField;

    SalaryItemTypeEnum(String code, String entityCode, String entryCode, String itemField) {
        this.code = code;
        this.entityCode = entityCode;
        this.entryCode = entryCode;
        this.itemField = itemField;
    }

    public String getCode() {
        return code;
    }

    public String getEntityCode() {
        return entityCode;
    }

    public static SalaryItemTypeEnum getEnumByCode(String code) {
        for (SalaryItemTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /** The entry field that holds the item id, e.g. hsas_caltableentry.salaryitem.id. */
    public String getWholeItemFieldCode() {
        return entryCode + "." + itemField + ".id";
    }

    /** The entry value field of a storage type: 1 number, 2 amount, 3 text, 4 date. */
    public String getWholeValueFieldCode(String storageType) {
        String field;
        if ("2".equals(storageType)) {
            field = "calamountvalue";
        } else if ("3".equals(storageType)) {
            field = "textvalue";
        } else if ("4".equals(storageType)) {
            field = "datevalue";
        } else {
            field = "numvalue";
        }
        return entryCode + "." + field;
    }

    /** Result-table id, calculation person and the item and value fields of this kind's entry. */
    public String getSelectProperties() {
        return "id,calpersonid," + getWholeItemFieldCode() + "," + entryCode + ".numvalue," + entryCode
                + ".calamountvalue," + entryCode + ".textvalue," + entryCode + ".datevalue";
    }
}
