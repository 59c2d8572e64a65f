package kd.swc.hsas.common.enums;

/**
 * 迁移模板预置（固定）列项目。
 * Each constant is one fixed column of a migration template, known by its preset item id. The ids
 * follow the fixed-column keys of the import-task guide: 1-11 history columns, 12-15 the
 * common-and-add columns, 16 the work start date, 17-24 the multi-time columns.
 */
public enum PresetItemEnum {

    /** 核算任务 */
    CALTASK(1L),
    /** 薪资核算组 */
    PAYROLLGROUP(2L),
    /** 核算场景 */
    PAYROLLSCENE(3L),
    /** 期间类型 */
    CALPERIOD_TYPE(4L),
    /** 期间 */
    CALPERIOD(5L),
    /** 支付日期 */
    PAYTIME(6L),
    /** 工号 */
    EMP_NUMBER(7L),
    /** 姓名 */
    NAME(8L),
    /** 档案编号 */
    SALARYFILE_NUMBER(9L),
    /** 行政组织 */
    ADMINORG(10L),
    /** 员工组 */
    EMPGROUP(11L),
    /** 核算任务（通用/新增） */
    CALTASK_COMMON_AND_ADD(12L),
    /** 工号（通用/新增） */
    EMP_NUMBER_COMMON_AND_ADD(13L),
    /** 姓名（通用/新增） */
    NAME_COMMON_AND_ADD(14L),
    /** 档案编号（通用/新增） */
    SALARYFILE_NUMBER_COMMON_AND_ADD(15L),
    /** 参加工作日期 */
    WORKSTARTDATE(16L),
    /** 核算次数（一期多次） */
    CALCOUNT_MULTIME(17L),
    /** 支付日期（一期多次） */
    PAYTIME_MULTIME(18L),
    /** 工号（一期多次） */
    EMP_NUMBER_MULTIME(19L),
    /** 姓名（一期多次） */
    NAME_MULTIME(20L),
    /** 档案编号（一期多次） */
    SALARYFILE_NUMBER_MULTIME(21L),
    /** 行政组织（一期多次） */
    ADMINORG_MULTIME(22L),
    /** 员工组（一期多次） */
    EMPGROUP_MULTIME(23L),
    /** 参加工作日期（一期多次） */
    WORKSTARTDATE_MULTIME(24L);

    private final Long itemId;

    PresetItemEnum(Long itemId) {
        this.itemId = itemId;
    }

    public Long getItemId() {
        return itemId;
    }
}
