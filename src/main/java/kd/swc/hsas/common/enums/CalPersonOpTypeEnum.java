/*
 * Operation types kept in hsas_coverimportrec.optype while an import, a result cover or a
 * calculation runs on a task, so that conflicting work by other users can be refused.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum CalPersonOpTypeEnum {

    /** Result-cover import of summed values. */
    IMPORT("1", "CalPersonOpTypeEnum_0", "导入"),
    /** Result-cover import of proration segments. */
    IMPORT_PRORATION("2", "CalPersonOpTypeEnum_1", "分段导入"),
    CAL("4", "CalPersonOpTypeEnum_2", "计算"),
    CANCEL_CAL("5", "CalPersonOpTypeEnum_3", "计算回滚"),
    /** Result cover of summed values on the grid. */
    RESULT_COVER("9", "CalPersonOpTypeEnum_4", "结果覆盖"),
    /** Result cover of proration segments on the grid. */
    PRORATION_COVER("10", "CalPersonOpTypeEnum_5", "分段结果覆盖");

    private final String code;
    private final String resourceId;
    private final String name;

    CalPersonOpTypeEnum(String code, String resourceId, String name) {
        this.code = code;
        this.resourceId = resourceId;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, resourceId, "swc-hsas-common", new Object[0]);
    }

    /** The display name of the operation with this code; an empty text for an unknown code. */
    public static String getNameByCode(String code) {
        for (CalPersonOpTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value.getName();
            }
        }
        return "";
    }
}
