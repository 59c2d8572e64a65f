/*
 * Removes the hsas_calpersonmark rows of one calculation task for a set of calculation persons
 * with a single filtered delete, then logs the task id and the row count that the delete returns.
 */
package kd.swc.hsas.business.salarydeatilresult.helper;

import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资明细结果标记帮助类
 */
public class SalaryDetailResultMarkListHelper {

    private static final Log logger = LogFactory.getLog(SalaryDetailResultMarkListHelper.class);

    /**
     * 删除核算人员的薪资明细结果标记（hsas_calpersonmark，按核算任务与核算人员）
     */
    public void delCalPersonAndDelCalPersonMark(Long calTaskId, Set<Long> calPersonIds) {
        // A null or empty set returns at once, so a delete with an empty in-list is never issued.
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        // The and joins both conditions, so marks of the same persons under other tasks stay.
        filter.and(new QFilter("calperson", "in", calPersonIds));
        int count = new SWCDataServiceHelper("hsas_calpersonmark").deleteByFilter(new QFilter[] {filter});
        logger.info("delCalPersonAndDelCalPersonMark calTaskId = {}, count = {}", calTaskId, count);
    }
}
