package kd.swc.hsas.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.enums.DataTypeEnum;

/**
 * 迁移模板预置（固定）列项目。
 * Each constant is one fixed column of a migration template, known by its preset item id. The ids
 * follow the fixed-column keys of the import-task guide: 1-11 history columns, 12-15 the
 * common-and-add columns, 16 the work start date, 17-24 the multi-time columns.
 */
public enum PresetItemEnum {

    /** 核算任务 */
    CALTASK(1L, "核算任务名称", DataTypeEnum.STRING, false),
    /** 薪资核算组 */
    PAYROLLGROUP(2L, "薪资核算组", DataTypeEnum.STRING, true),
    /** 核算场景 */
    PAYROLLSCENE(3L, "薪资核算场景", DataTypeEnum.STRING, false),
    /** 期间类型 */
    CALPERIOD_TYPE(4L, "期间类型", DataTypeEnum.STRING, true),
    /** 期间 */
    CALPERIOD(5L, "期间", DataTypeEnum.STRING, true),
    /** 支付日期 */
    PAYTIME(6L, "支付日期", DataTypeEnum.DATE, false),
    /** 工号 */
    EMP_NUMBER(7L, "工号", DataTypeEnum.STRING, true),
    /** 姓名 */
    NAME(8L, "姓名", DataTypeEnum.STRING, true),
    /** 档案编号 */
    SALARYFILE_NUMBER(9L, "档案编号", DataTypeEnum.STRING, false),
    /** 行政组织 */
    ADMINORG(10L, "行政组织编码", DataTypeEnum.STRING, false),
    /** 员工组 */
    EMPGROUP(11L, "员工组", DataTypeEnum.STRING, false),
    /** 核算任务（通用/新增） */
    CALTASK_COMMON_AND_ADD(12L, "核算任务名称", DataTypeEnum.STRING, true),
    /** 工号（通用/新增） */
    EMP_NUMBER_COMMON_AND_ADD(13L, "工号", DataTypeEnum.STRING, true),
    /** 姓名（通用/新增） */
    NAME_COMMON_AND_ADD(14L, "姓名", DataTypeEnum.STRING, true),
    /** 档案编号（通用/新增） */
    SALARYFILE_NUMBER_COMMON_AND_ADD(15L, "档案编号", DataTypeEnum.STRING, true),
    /** 参加工作日期 */
    WORKSTARTDATE(16L, "参加工作日期", DataTypeEnum.DATE, false),
    /** 核算次数（一期多次） */
    CALCOUNT_MULTIME(17L, "核算次数", DataTypeEnum.NUMBERIC, true),
    /** 支付日期（一期多次） */
    PAYTIME_MULTIME(18L, "支付日期", DataTypeEnum.DATE, false),
    /** 工号（一期多次） */
    EMP_NUMBER_MULTIME(19L, "工号", DataTypeEnum.STRING, true),
    /** 姓名（一期多次） */
    NAME_MULTIME(20L, "姓名", DataTypeEnum.STRING, true),
    /** 档案编号（一期多次） */
    SALARYFILE_NUMBER_MULTIME(21L, "档案编号", DataTypeEnum.STRING, false),
    /** 行政组织（一期多次） */
    ADMINORG_MULTIME(22L, "行政组织编码", DataTypeEnum.STRING, false),
    /** 员工组（一期多次） */
    EMPGROUP_MULTIME(23L, "员工组", DataTypeEnum.STRING, false),
    /** 参加工作日期（一期多次） */
    WORKSTARTDATE_MULTIME(24L, "参加工作日期", DataTypeEnum.DATE, false);

    private final Long itemId;
    private final String itemName;
    private final DataTypeEnum dataType;
    private final boolean require;

    PresetItemEnum(Long itemId, String itemName, DataTypeEnum dataType, boolean require) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.dataType = dataType;
        this.require = require;
    }

    public Long getItemId() {
        return itemId;
    }

    public String getItemName() {
        return ResManager.loadKDString(itemName, "PresetItemEnum_" + itemId, "swc-hsas-common");
    }

    /**
     * 导入模板列标题（不含必填标记*）
     */
    public String getImportColumnName() {
        return getItemName();
    }

    /**
     * 数据类型的数据库ID
     */
    public Long getDataTypeId() {
        return dataType.getDbId();
    }

    public boolean isRequire() {
        return require;
    }

    /**
     * 预置项目ID与枚举的对应
     */
    public static Map<Long, PresetItemEnum> getPresetItemEnumMap() {
        Map<Long, PresetItemEnum> map = new LinkedHashMap<>(32);
        for (PresetItemEnum value : values()) {
            map.put(value.itemId, value);
        }
        return map;
    }
}
