package kd.swc.hsas.business.accumulator;

import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 累加器计算互斥及列表工具
 */
public class AccCalMutexUtils {

    /**
     * Default order of the accumulator-result list and its export: by employee number,
     * accumulator and instance, with the id last so that paged reads never overlap.
     */
    private static final String ACC_RESULT_LIST_ORDER_BY =
            "employee.person.number asc,acc.number asc,instancenum asc,startdate asc,id asc";

    /**
     * The given list order, or the default one when none is given.
     */
    public static String getAccResultListOrderBy(String orderBy) {
        if (SWCStringUtils.isEmpty(orderBy)) {
            return ACC_RESULT_LIST_ORDER_BY;
        }
        return orderBy;
    }
}
