// Stand-in for the SDK's payroll item kinds: the master entity of each kind and its result fields on hsas_caltable.
package kd.sdk.swc.hsas.common.enums;

public enum SalaryItemTypeEnum {

    ITEMSL("SL", "hsbs_salaryitem", "hsas_caltableentry", "salaryitem", ""),
    ITEMBS("BS", "hsbs_bizitem", "hsas_calbsentry", "bizitem", "bs"),
    ITEMFT("FT", "hsbs_fetchitem", "hsas_calbcentry", "fetchitem", "bc"),
    ITEMSP("SP", "hsbs_supportitem", "hsas_calspentry", "supportitem", "sp");

    private final String code;
    private final String entityCode;
    private final String entryKey;
    private final String itemKey;
    private final String valuePrefix;

    SalaryItemTypeEnum(String code, String entityCode, String entryKey, String itemKey, String valuePrefix) {
        this.code = code;
        this.entityCode = entityCode;
        this.entryKey = entryKey;
        this.itemKey = itemKey;
        this.valuePrefix = valuePrefix;
    }

    public String getCode() {
        return code;
    }

    /** The master entity of the items of this kind. */
    public String getEntityCode() {
        return entityCode;
    }

    public static SalaryItemTypeEnum getEnumByCode(String code) {
        for (SalaryItemTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /** The item id path on hsas_caltable, e.g. "hsas_caltableentry.salaryitem.id". */
    public String getWholeItemFieldCode() {
        return entryKey + '.' + itemKey + ".id";
    }

    /** The value path on hsas_caltable for a storage type (amount, num, date, text). */
    public String getWholeValueFieldCode(String storageType) {
        String field;
        if ("amount".equals(storageType)) {
            field = this == ITEMFT ? "bcnumvalue" : valuePrefix + (this == ITEMSP ? "amountvalue" : "calamountvalue");
        } else if ("date".equals(storageType)) {
            field = valuePrefix + "datevalue";
        } else if ("text".equals(storageType)) {
            field = valuePrefix + "textvalue";
        } else {
            field = valuePrefix + "numvalue";
        }
        return entryKey + '.' + field;
    }

    /** The result select list: person, item id and every value field of this kind's entry. */
    public String getSelectProperties() {
        return "id,calpersonid," + getWholeItemFieldCode() + ',' + getWholeValueFieldCode("amount") + ','
                + getWholeValueFieldCode("num") + ',' + getWholeValueFieldCode("text") + ','
                + getWholeValueFieldCode("date");
    }
}
