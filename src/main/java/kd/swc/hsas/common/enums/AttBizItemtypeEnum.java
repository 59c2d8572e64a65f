/*
 * Types of the basic (attendance) business items, by the code stored in their attitemtype field.
 * The formula editor shows the description as the group of such an item.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum AttBizItemtypeEnum {

    ATTENDANCE("1", ResManager.loadKDString("出勤项目", "AttBizItemtypeEnum_0", "swc-hsas-common")),
    VACATION("2", ResManager.loadKDString("休假项目", "AttBizItemtypeEnum_1", "swc-hsas-common")),
    OVERTIME("3", ResManager.loadKDString("加班项目", "AttBizItemtypeEnum_2", "swc-hsas-common")),
    BUSINESSTRIP("4", ResManager.loadKDString("出差项目", "AttBizItemtypeEnum_3", "swc-hsas-common"));

    private final String code;

    private final String desc;

    AttBizItemtypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /** The description of the type with this code, or null for an unknown code. */
    public static String getDesc(String code) {
        for (AttBizItemtypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type.desc;
            }
        }
        return null;
    }
}
