// Stand-in for the salary base library's payroll-task constants: where a task's list view was configured (a Long code).
package kd.swc.hsbp.common.constants;

public class CalPayrollTaskConstants {

    public static final Long CAL_LIST_VIEW_IN_GROUP = 1L;

    public static final Long CAL_LIST_VIEW_IN_SCENE = 2L;
}
