/*
 * Helper for allotment details. One method builds a modal form parameter that shows a batch bill
 * result with up to five failure lines. Another marks held allotment details as abandoned, stamped
 * with the current time and user. A third reads allotment details of a calculation task.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * 分配明细帮助类
 *
 */

@SdkDeprecated
public class AllotDetailHelper {

    /**
     * Builds the parameters for the hsas_allotdetailresult modal without a title, passing the task
     * id, prompt text, bill form id, an HTML snippet of failures and the full failure list;
     * failList must not be null, since size() is called on it.
     */
    public static FormShowParameter getOperationResultParameter(String promptContent, List<String> failList, Long calTaskId, String billFormId) {
        // 显示分配批量生成单据结果
        final FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("hsas_allotdetailresult");
        parameters.setShowTitle(false);

        parameters.setCustomParam("calTaskId", calTaskId);
        parameters.setCustomParam("promptContent", promptContent);
        parameters.setCustomParam("billFormId", billFormId);
        // 拼接多行字符串，最多显示前5条失败信息
        StringBuilder buf = new StringBuilder();
        // The wrapping div lets long messages without spaces break inside the dialog instead of
        // overflowing.
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int len = failList.size();
        // The loop runs at most five times and stops early for shorter lists. With 3 failures the
        // snippet holds 3 lines; with 8 it holds the first 5, while the full list still travels as
        // failList.
        for (int index = 0; index < 5; index++) {
            if (index >= len) {
                break;
            }
            buf.append(failList.get(index)).append("<br/>");
        }
        buf.append("</div>");
        parameters.setCustomParam("errorMsg", buf.toString().trim());
        parameters.setCustomParam("failList", failList);
        return parameters;
    }

    /**
     * 弃置后更新分配明细挂起状态
     *
     * @param releaseObjs 待更新的id
     */
    @SdkDeprecated
    public void updateOnHoldStatus(List<Long> releaseObjs) {
        // Timestamp and current user are taken once, so every id in the batch gets the same
        // values; duplicate ids collapse through the HashSet passed on.
        Date currDate = new Date();
        Long currUserId = RequestContext.get().getCurrUserId();
        //更新分配明细
        OnHoldBillHelper.updateAllotDetailStatus(new HashSet<>(releaseObjs), currDate, currUserId, OnHoldStatusEnum.ABANDON.getCode());
    }


    /**
     * @param selectProperties ：字段
     * @param calTaskList      ：算薪任务
     * @return 分配明细
     * 根据算薪id获取分配明细
     */
    public static DynamicObjectCollection queryAllotDetailBillList(String selectProperties, Long calTaskList) {
        // Queries pcs_allotdetail where caltask matches the given id through an "in" filter, and
        // only rows whose allotbillstatus is "B".
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        // 构建过滤条件
        QFilter qFilter = new QFilter("caltask", "in", calTaskList);
        qFilter.and(new QFilter("allotbillstatus", "=", "B"));
        return helper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter});

    }
}
