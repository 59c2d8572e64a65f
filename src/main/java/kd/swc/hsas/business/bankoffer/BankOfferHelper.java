/*
 * Helpers of the bank-offer export: the pay-detail fields that templates may show, the
 * placeholders ({field}) in file names and text heads, the error records of details left out,
 * and the progress kept in the export's app cache under "cache_bankreport_key".
 */
package kd.swc.hsas.business.bankoffer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 报盘帮助类
 */
public class BankOfferHelper {

    /**
     * Key of the BankOfferProgressInfo inside the app cache of one export;
     * updateBankOfferProgressInfo reads and rewrites it.
     */
    public static final String PROGRESS_KEY = "cache_bankreport_key";

    /**
     * Matches a brace-enclosed name with no braces inside, for example {agentpaybank.name}. Group
     * 1 is the name without the braces.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

    private BankOfferHelper() {
    }

    /**
     * 失败信息需要的发放明细字段
     */
    public static List<String> getPayDetailErrorFieldList() {
        // These are the fields that setErrorDTO and isNotSamePayBank read, so a query for failed
        // details must select them.
        return Arrays.asList("id", "salaryfile.number", "salaryfile.name", "agentpaybank.id");
    }

    public static BankOfferExportErrorDTO getErrorDTO(String msg, long payDetailId) {
        return new BankOfferExportErrorDTO(payDetailId, msg);
    }

    /**
     * Copies the detail's salary-file number and name onto the error record.
     */
    public static void setErrorDTO(BankOfferExportErrorDTO errorDTO, DynamicObject payDetail) {
        errorDTO.setSalaryFileNumber(payDetail.getString("salaryfile.number"));
        errorDTO.setSalaryFileName(payDetail.getString("salaryfile.name"));
    }

    /**
     * 扩展拆分给出的失败原因；无原因时不记录
     */
    public static boolean isSplitProxyError(String errorMsg, DynamicObject payDetail,
            List<BankOfferExportErrorDTO> errorDTOS) {
        // An empty message adds nothing and returns false.
        if (SWCStringUtils.isEmpty(errorMsg)) {
            return false;
        }
        BankOfferExportErrorDTO errorDTO = getErrorDTO(errorMsg, payDetail.getLong("id"));
        setErrorDTO(errorDTO, payDetail);
        errorDTOS.add(errorDTO);
        return true;
    }

    /**
     * 未导出的发放明细：无代发银行，或与所选模板的银行不一致
     */
    public static boolean isNotSamePayBank(boolean noAcctExport, DynamicObject payDetail,
            List<BankOfferExportErrorDTO> errorDTOS) {
        String msg;
        // With noAcctExport false and no agent-pay bank (id 0), the message says the bank is
        // missing. In every other case it says the bank differs from the template. Either way, one
        // error record is added and true is returned.
        if (!noAcctExport && payDetail.getLong("agentpaybank.id") == 0L) {
            msg = ResManager.loadKDString("发放明细没有代发银行，不能导出报盘。", "BankOfferHelper_0", "swc-hsas-business");
        } else {
            msg = ResManager.loadKDString("发放明细的代发银行与报盘模板不一致。", "BankOfferHelper_1", "swc-hsas-business");
        }
        BankOfferExportErrorDTO errorDTO = getErrorDTO(msg, payDetail.getLong("id"));
        setErrorDTO(errorDTO, payDetail);
        errorDTOS.add(errorDTO);
        return true;
    }

    /**
     * 累加进度：fail 条失败，finish 条完成
     */
    public static synchronized void updateBankOfferProgressInfo(ISWCAppCache appCache, String recordId, int fail,
            int finish) {
        // Synchronized, so parallel batch threads in this JVM do not lose each other's counts in
        // this read-modify-write. When no progress object is cached, nothing is done.
        BankOfferProgressInfo progress = appCache.get(PROGRESS_KEY, BankOfferProgressInfo.class);
        if (progress == null) {
            return;
        }
        progress.setFail(progress.getFail() + fail);
        // Finish is capped at total, and success, remain and status follow from it. For example,
        // total 10, finish 6 and fail 1, then fail 2 and finish 5, give fail 3, finish 10, success
        // 7, remain 0 and status 2; while anything remains, status is 1.
        progress.setFinish(Math.min(progress.getTotal(), progress.getFinish() + finish));
        progress.setSuccess(progress.getFinish() - progress.getFail());
        progress.setRemain(progress.getTotal() - progress.getFinish());
        progress.setStatus(progress.getRemain() == 0 ? 2 : 1);
        appCache.put(PROGRESS_KEY, progress);
    }

    /**
     * 模板可选的发放明细字段 -> 名称
     */
    public static Map<String, String> getPayDetailFieldMap() {
        // A LinkedHashMap keeps the fields in the order they are put here.
        Map<String, String> fieldMap = new LinkedHashMap<>(16);
        fieldMap.put("salaryfile", ResManager.loadKDString("档案编号", "BankOfferHelper_2", "swc-hsas-business"));
        fieldMap.put("name", ResManager.loadKDString("姓名", "BankOfferHelper_3", "swc-hsas-business"));
        fieldMap.put("perbankcard", ResManager.loadKDString("银行账号", "BankOfferHelper_4", "swc-hsas-business"));
        fieldMap.put("agentpaybank", ResManager.loadKDString("代发银行", "BankOfferHelper_5", "swc-hsas-business"));
        fieldMap.put("payamount", ResManager.loadKDString("实发金额", "BankOfferHelper_6", "swc-hsas-business"));
        fieldMap.put("paycurrency", ResManager.loadKDString("发放币种", "BankOfferHelper_7", "swc-hsas-business"));
        fieldMap.put("salaryitem", ResManager.loadKDString("薪酬项目", "BankOfferHelper_8", "swc-hsas-business"));
        return fieldMap;
    }

    /**
     * 自定义字段ID -> 名称
     */
    public static Map<String, String> getCustomNameMap(List<Long> customFieldIds) {
        Map<String, String> customNameMap = new HashMap<>(16);
        // Null or empty ids give an empty map without a query.
        if (customFieldIds == null || customFieldIds.isEmpty()) {
            return customNameMap;
        }
        for (DynamicObject field : new SWCDataServiceHelper("hsas_bankoffercustomfield").queryOriginalCollection(
                "id,name", new QFilter[] {new QFilter("id", "in", customFieldIds)})) {
            // Keys are the ids as strings.
            customNameMap.put(field.getString("id"), field.getString("name"));
        }
        return customNameMap;
    }

    /**
     * 取出文本中的占位符 {字段}；replaceMap 非空时返回替换后的文本
     */
    public static String extractMessage(String text, Set<String> fieldSet, Map<String, String> replaceMap) {
        if (SWCStringUtils.isEmpty(text)) {
            return text;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // Each placeholder name is cut to its first segment and lower-cased before it is
            // collected or looked up, so {AgentPayBank.Name} becomes agentpaybank.
            String field = getBaseDataValue(matcher.group(1).trim());
            if (fieldSet != null) {
                fieldSet.add(field);
            }
            if (replaceMap != null) {
                String value = replaceMap.get(field);
                // A missing value becomes empty text. quoteReplacement keeps any $ or \ in a value
                // literal.
                matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
            }
        }
        matcher.appendTail(result);
        // Without replaceMap, the input text is returned unchanged and only fieldSet is filled.
        return replaceMap == null ? text : result.toString();
    }

    /**
     * 基础资料字段的路径（如 agentpaybank.name）取其发放明细字段 agentpaybank
     */
    public static String getBaseDataValue(String selectField) {
        if (selectField == null) {
            return null;
        }
        int dot = selectField.indexOf('.');
        // Locale.ROOT keeps lower-casing independent of the server locale.
        return (dot < 0 ? selectField : selectField.substring(0, dot)).toLowerCase(Locale.ROOT);
    }
}
