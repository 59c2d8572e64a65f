/*
 * Only static members; the private constructor blocks instances.
 */
package kd.swc.hsas.common.constants;

/**
 * 数据迁移任务常量
 */
public class ImportTaskConstants {

    /**
     * 默认员工组ID
     */
    public static final long DEFAULT_EMPGROUPID = 1010L;

    private ImportTaskConstants() {
    }
}
