// Stand-in for the salary base library's cost constants: cost-configuration source types and adapter mapping objects.
package kd.swc.hsbp.common.constants;

public class SWCCostConstants {

    public static final long COST_TYPE_DEPT = 1010L;
    public static final long COST_TYPE_POST = 1020L;
    public static final long COST_TYPE_EMP = 1030L;
    public static final long COST_TYPE_SALARYFILE = 1040L;
    public static final long COST_TYPE_ITEM = 1050L;
    public static final long COST_TYPE_SALARYFILEITEM = 1060L;

    public static final String MAPOBJ_PAYROLLGROUP = "hsas_payrollgrp";
}
