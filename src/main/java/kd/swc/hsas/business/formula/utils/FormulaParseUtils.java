/*
 * Small helpers for the formula parser's messages.
 */
package kd.swc.hsas.business.formula.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.enums.DataTypeEnum;

public class FormulaParseUtils {

    private static final String SYSTEMTYPE = "swc-hsas-business";

    private FormulaParseUtils() {
    }

    /** The name of a data type as the messages show it: 数值, 金额, 文本, 日期 or 布尔; "" for null. */
    public static String getDataTypeDesc(DataTypeEnum dataType) {
        if (dataType == null) {
            return "";
        }
        switch (dataType) {
            case NUMBERIC:
                return ResManager.loadKDString("数值", "FormulaParseUtils_0", SYSTEMTYPE);
            case AMOUNT:
                return ResManager.loadKDString("金额", "FormulaParseUtils_1", SYSTEMTYPE);
            case STRING:
                return ResManager.loadKDString("文本", "FormulaParseUtils_2", SYSTEMTYPE);
            case DATE:
                return ResManager.loadKDString("日期", "FormulaParseUtils_3", SYSTEMTYPE);
            case BOOLEAN:
                return ResManager.loadKDString("布尔", "FormulaParseUtils_4", SYSTEMTYPE);
            default:
                return dataType.name();
        }
    }
}
