package kd.swc.hsas.common.constants;

/**
 * Constants of the calculation-table exports.
 */
public class CalTableExportProgressConstants {

    /**
     * Rows an SXSSF workbook keeps in memory before flushing to its temporary file.
     */
    public static final int ROW_ACCESS_WINDOWS_SIZE = 1000;

    private CalTableExportProgressConstants() {
    }
}
