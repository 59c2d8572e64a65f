/*
 * Loads a single payroll calculation task record with a fixed set of fields, and marks on-hold pay
 * detail records as abandoned. getTaskInfo queries hsas_calpayrolltask by id, including group,
 * rule, pay subject version and currency fields. updateOnHoldStatus passes the given ids to
 * OnHoldBillHelper along with the current time, the current user and the abandon status code. The
 * two methods share no state apart from the logger.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * Description: 薪酬执行帮助类
 *
 */
@SdkDeprecated
public class HSASCalListHelper {

    public final Log log = LogFactory.getLog(HSASCalListHelper.class);

    /**
     * 根据薪酬执行任务id,获取薪酬执行任务信息
     *
     * @return DynamicObject 薪酬执行任务
     */
    public DynamicObject getTaskInfo(Long calTaskId) {
        // queryOne returns one record matching the id filter; fields missing from the list below
        // are not loaded, so code reading more fields must add them here.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String field = "name,number,simplename,"
            + "payrollgroup.name,payrollgroupv.name,payrollgroupv.bsed,payrollgroupv.bsled,"
            + "payrollscene.name,tasktype,payrollgroupv.currency.number,"
            + "calrule.name,calrulev,calrulev.name,calrulev.bsed,calrulev.totalsalary.id,calrulev.netsalary.id,calrulev.bsled,"
            + "paysubjectv.name,paysubjectv.bsed,paysubjectv.bsled,"
            + "payrolldate,calcount,aftercal,periodcategory,period.name,payrollgroupv.currency.amtprecision,payrollgroupv.currency.name";
        QFilter taskFilter = new QFilter("id", "=", calTaskId);
        QFilter[] filters = {taskFilter};
        return helper.queryOne(field, filters);
    }

    /**
     * 释放时将onhold中保留的数据状态更新为废弃
     */
    @SdkDeprecated
    public void updateOnHoldStatus(List<Long> releaseObjs) {
        Date currDate = new Date();
        Long currUserId = RequestContext.get().getCurrUserId();
        // Collecting into a Set drops duplicate ids and does not keep their order; the ABANDON
        // code is passed as the new status.
        OnHoldBillHelper.updatePayDetailStatus(releaseObjs.stream().collect(Collectors.toSet()), currDate, currUserId,
            OnHoldStatusEnum.ABANDON.getCode());
    }

}
