// Stand-in for the SDK's enum of calculation item kinds: code and the item entity they live in.
package kd.sdk.swc.hsas.common.enums;

public enum SalaryItemTypeEnum {

    ITEMSL("1", "hsbs_salaryitem", "hsas_caltableentry", "salaryitem"),
    ITEMSP("2", "hsbs_supportitem", "hsas_calspentry", "supportitem"),
    ITEMBS("3", "hsbs_bizitem", "hsas_calbsentry", "bizitem"),
    ITEMFT("4", "hsbs_fetchitem", "hsas_calftentry", "fetchitem");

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

    /** The entry with this code, or null. */
    public static SalaryItemTypeEnum getEnumByCode(String code) {
        for (SalaryItemTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /** The item id column of this kind's entry in hsas_caltable, e.g. "hsas_caltableentry.salaryitem.id". */
    public String getWholeItemFieldCode() {
        return entryCode + "." + itemField + ".id";
    }

    /** The hsas_caltable columns a result query of this kind reads: person, item and the value columns. */
    public String getSelectProperties() {
        return "calpersonid," + getWholeItemFieldCode() + "," + getWholeValueFieldCode("amount") + ","
                + getWholeValueFieldCode("num") + "," + getWholeValueFieldCode("text") + ","
                + getWholeValueFieldCode("date");
    }

    /** The value column for a storage type: calamountvalue, calnumvalue, caldatevalue, else caltextvalue. */
    public String getWholeValueFieldCode(String storageType) {
        String column;
        if ("amount".equals(storageType)) {
            column = "calamountvalue";
        } else if ("num".equals(storageType)) {
            column = "calnumvalue";
        } else if ("date".equals(storageType)) {
            column = "caldatevalue";
        } else {
            column = "caltextvalue";
        }
        return entryCode + "." + column;
    }
}
