/*
 * Defines the contract for payroll calculation progress handlers: update records success and
 * failure counts per batch and task, and open shows the progress page. The constants name the
 * cache entries and form parameters that the progress page and its callers must share. The default
 * implementation keys its counts as the update doc describes and reads the close callback from
 * FORM_PARAM_NAME_CLOSE_CALLBACK.
 */
package kd.swc.hsas.business.cal.service.calperson;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 薪酬算发进度接口
 */
public interface ProcessHandler {
    /**
     * 更新结构 ：[key:"process"+batchId+calPayRollTaskId,value:map:[key:"successCount", value:Integer; key:"failCount",value:Integer] ]
     *
     * @param successCount
     * @param failCount
     * @param batchId      批次号
     * @param calPayRollTaskId 任务清单 calPayRollTaskId
     */
    @SdkDeprecated
    void update(int successCount, int failCount, String batchId, Long calPayRollTaskId);

    /**
     * 打开算发过程页面
     *
     * @param formView
     * @param caption
     */
    void open(IFormView formView, String caption, Map<String, Object> param);

    /**
     * CACHE KEY: 标题、总数、处理数、成功/失败数、提示信息、URL、完成标志
     */
    String CACHE_KEY_TITLE = "title";
    /**
     * These are keys inside a progress cache entry. Page and caller must use these exact strings,
     * because the values are matched by spelling only.
     */
    String CACHE_KEY_TOTAL_NUM = "totalNum";
    String CACHE_KEY_DEAL_NUN = "dealNum";
    String CACHE_KEY_SUCCESS_NUM = "successNum";
    String CACHE_KEY_FAIL_NUM = "failNum";
    String CACHE_KEY_MESSAGE = "progressMsg";
    String CACHE_KEY_URL = "url";
    String CACHE_KEY_FINISH_FLAG = "finish";

    /**
     * 过程页面ID
     */
    String CACHE_KEY_PROCESS_PAGE_ID = "processPageId";
    /**
     * 初始化字段值参数
     */
    String FORM_PARAM_NAME_INIT_FIELD_VALUE = "fieldVal";
    /**
     * 初始化标签值参数
     */
    String FORM_PARAM_NAME_INIT_LABEL_VALUE = "labelVal";

    /**
     * 回调参数
     */
    String FORM_PARAM_NAME_CALLBACK = "callback";

    /**
     * CalPayRollTaskContext CACHE_ID
     */
    String CAL_PAY_ROLL_TASK_CONTEXT = "calPayRollTaskContext";

    /**
     * 关闭表单后回调
     */
    String FORM_PARAM_NAME_CLOSE_CALLBACK = "closeCallBack";
    /**
     * 关闭回调标识
     */
    String FORM_PARAM_CLOSE_CALLBACK_ID = "processCloseCallBack";

}
