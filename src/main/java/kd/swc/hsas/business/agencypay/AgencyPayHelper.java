/*
 * Static helpers for salary agency-pay bills. They cover JSON round-tripping, building a default
 * bill name, grouping digits in amounts, and lookups of pay details, organizations and agency-pay
 * bills through SWCDataServiceHelper. getQFilter builds the filter that selects pay details
 * eligible for a new bill. Permission checks load each bill's multi-select payroll groups and then
 * require every group to be in the set granted for a permission item; setPayRollGroups writes that
 * same multi-select field. The methods keep no state between calls, and the private constructor
 * prevents instances.
 */
package kd.swc.hsas.business.agencypay;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * hsas 代发帮助类
 */
public class AgencyPayHelper {
    protected final static Log logger = LogFactory.getLog(AgencyPayHelper.class);

    private AgencyPayHelper() {

    }

    /**
     * 转换成json
     */
    public static String toJsonString(Object obj) {
        // Returns null instead of serializing when SWCObjectUtils treats the object as empty, so
        // callers must handle a null result.
        if (SWCObjectUtils.isEmpty(obj)) {
            return null;
        }

        return SerializationUtils.toJsonString(obj);
    }

    /**
     * json 反序列化
     */
    @SuppressWarnings("unchecked")
    public static <T> T jsonToObject(final String json, Class<?> clazzName) {
        // A null or empty string yields null. Otherwise the result is cast unchecked to the
        // caller's T, so a T that differs from clazzName fails only where the value is later used.
        if (SWCStringUtils.isEmpty(json)) {
            return null;
        }
        return (T) SerializationUtils.fromJsonString(json, clazzName);
    }

    /**
     * 查询对应的发放明细
     *
     * @param selectProperties 查询字段
     * @param keySet 发放明细ID
     * @return 发放明细
     */
    public static DynamicObject[] queryPayDetail(String selectProperties, Set<String> keySet) {
        // Loads the hsas_paydetail rows whose id is in keySet, returning only the comma-separated
        // fields named in selectProperties.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter[] filters = {new QFilter("id", "in", keySet)};
        return helper.query(selectProperties, filters);
    }

    /**
     * 根据单据编号和组织名称创建默认名称
     *
     * @param billno 单据编号
     * @param orgName 组织名称
     * @return 默认名称
     */
    public static LocaleString createDefaultBillName(String billno, String orgName) {

        // If either input is missing, the name has empty text instead of a partial name.
        if (SWCStringUtils.isEmpty(billno) || SWCStringUtils.isEmpty(orgName)) {
            return new LocaleString("");
        }

        // A billno with at least three dash-separated parts contributes only its second and third
        // parts: orgName Org with billno X-A-B gives OrgAB. A billno with fewer parts is appended
        // whole, so ABC gives OrgABC. Parts after the third are always dropped.
        String[] billnoArray = billno.split("-");
        String dateStr, serialNum;
        StringBuilder sb = new StringBuilder(orgName);
        if (billnoArray.length >= 3) {
            dateStr = billnoArray[1];
            serialNum = billnoArray[2];
            sb.append(dateStr);
            sb.append(serialNum);
        } else {
            sb.append(billno);
        }

        //代发单名称长度不能超100
        if (sb.length() > 100) {

            // Names longer than 100 characters are cut to their first 100 characters.
            return new LocaleString(sb.substring(0, 100));
        }

        return new LocaleString(sb.toString());

    }



    /**
     * Loads a single bos_org record by its primary key.
     */
    public static DynamicObject queyOrgById(long userOrgId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_org");
        return helper.queryOne(Long.valueOf(userOrgId));
    }

    /**
     * Loads the bos_org records for all the given ids in one query; the set must not be null.
     */
    public static DynamicObject[] queyOrgByIds(Set<Long> userOrgIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_org");
        return helper.query(userOrgIds.toArray());
    }


    /**
     * 到代发单-列表界面
     *
     * @param view 当前视图
     * @param billIdSet 代发单ID
     */
    public static void viewAgencyPayBill(IFormView view, Set<Long> billIdSet) {
        // Opens the hsas_agencypaybill list in a new main tab, showing only the given bill ids.
        ListShowParameter bill = new ListShowParameter();
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bill.setBillFormId("hsas_agencypaybill");
        // 设置标题
        String caption = ResManager.loadKDString("关联薪资代发单", "SWCPayDetailAgencyList_5",
                "swc-hsas-formplugin", new Object[0]);
        bill.setCaption(caption);
        ListFilterParameter listFilterParameter = bill.getListFilterParameter();
        // 隐藏按钮
        List<String> hiddenList = Lists.newArrayListWithExpectedSize(10);
        // The hidden toolbar keys go in as a JSON array under the hiddenList custom parameter;
        // only tblnew is listed.
        hiddenList.add("tblnew");
        bill.setCustomParam("hiddenList", SerializationUtils.toJsonString(hiddenList));
        // The id filter is set on the filter parameter fetched above, and that parameter is then
        // assigned back to the show parameter before the form opens.
        QFilter qFilter = new QFilter("id", "in", billIdSet);
        listFilterParameter.setFilter(qFilter);
        bill.setListFilterParameter(listFilterParameter);
        view.showForm(bill);
    }

    /**
     * 字符串转long
     *
     * @param billIdSet 字符串ID
     * @return long ID
     */
    public static Set<Long> stringToLong(Set<String> billIdSet) {
        // Each id is parsed with Long.valueOf, so a null or non-numeric element throws and no
        // partial set is returned.
        Set<Long> billIds = new HashSet<Long>(billIdSet.size());
        for (String billId : billIdSet) {
            billIds.add(Long.valueOf(billId));
        }
        return billIds;
    }

    /**
     * 设置 BigDecimal 精度
     *
     * @param amount 金额
     * @param scale 精度
     */
    public static BigDecimal setAmountScale(BigDecimal amount, int scale) {
        // Rounds half up, so 1.235 at scale 2 becomes 1.24 and 1.234 becomes 1.23; a null amount
        // throws NullPointerException.
        return amount.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 为数字添加千分位
     *
     * @param text 1000.50
     * @return 1,000.50
     */
    public static String formateDecimal(String text) {
        // Null or empty input is shown as 0.
        if (SWCObjectUtils.isEmpty(text)) {
            return "0";
        }

        // 查看是否有小数位
        int index = text.indexOf('.');
        // Only the part before the first dot is grouped, and the fraction is kept as it is:
        // 1234567.8 becomes 1,234,567.8. Text with a leading dot (index 0) goes whole to
        // addThousandSeparatorForInteger, which returns it unchanged.
        if (index > 0) {
            String integerPartial = text.substring(0, index);
            String decimalPartial = text.substring(index);
            return addThousandSeparatorForInteger(integerPartial) + decimalPartial;
        } else {
            return addThousandSeparatorForInteger(text);
        }
    }

    /**
     * 为整数添加千分位
     *
     * @param text 1000
     * @return 1,000
     */
    public static String addThousandSeparatorForInteger(String text) {
        // Text that contains a dot is returned untouched, so callers must split off the fraction
        // first.
        int index = text.indexOf('.');
        if (index != -1) {
            return text;
        }

        int length = text.length();
        int start = text.startsWith("-") ? 1 : 0;
        List<String> stringContainer = new ArrayList<>();
        // Cuts three-character groups from the right end and then joins them in reverse order with
        // commas: 1234567 gives the chunks 567, 234 and 1, and the result 1,234,567.
        while (length - start > 3) {
            stringContainer.add(text.substring(length - 3, length));
            length -= 3;
        }
        stringContainer.add(text.substring(0, length));
        StringBuilder sb = new StringBuilder();
        for (int i = stringContainer.size() - 1; i >= 0; --i) {
            sb.append(stringContainer.get(i));
            sb.append(',');
        }
        // Removes the comma appended after the last group.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();

    }


    /**
     * 根据薪资组id获取对应基本组织的过滤条件
     *
     * @param billId 代发单ID
     * @param detailIds 发放明细ID
     * @param payrollGroupIds 薪资组ID
     * @param orgId 组织ID
     * @return 过滤条件
     */
    public static QFilter getQFilter(long billId, Set<Long> detailIds, List<Long> payrollGroupIds, long orgId) {
        // 1) 业务分类过滤
        QFilter filter = new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode());
        // 未生成代发单
        QFilter qfilter = new QFilter("agencypaystate", "=", AgencyPayStateEnum.NOT_GENERATE.getCode());
        // Each condition is and-ed onto the first filter, so the returned object carries the whole
        // chain.
        filter.and(qfilter);
        // 涉及银行代发的薪资项目V
        QFilter entityId = new QFilter("paysubjecthis.cashintergration", "=", "1");
        filter.and(entityId);
        // 剔除止付、废弃与终止
        QFilter onholdstatus = new QFilter("onholdstatus", "not in", new String[]{String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()),
                String.valueOf(OnHoldStatusEnum.ABANDON.getCode()),
                String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())});
        filter.and(onholdstatus);
        // 剔除离职停薪的废弃占位数据
        QFilter status = new QFilter("abandonedstatus", "!=", Boolean.TRUE);
        filter.and(status);
        // 无调整单，或调整单状态为E
        QFilter acctModifyQFilter = new QFilter("acctmodifybill","=",0L);
        // A detail qualifies when it has no account-change bill (id 0) or that bill's status is E.
        // The two tests are or-ed together before they join the main filter.
        acctModifyQFilter.or(new QFilter("acctmodifybill.billstatus", "=", "E"));
        filter.and(acctModifyQFilter);
        //2) 业务关联
        //必须发放银行卡为 是，那么银行卡为必录项 ，银行卡号进行校验必填。
        QFilter isNeedbankCardQFilter = new QFilter("ismustbankcard", "=", Boolean.TRUE);
        isNeedbankCardQFilter.and("perbankcard.id", "!=", Integer.valueOf(0));
        //必须发放银行卡为 否，那么银行卡为非必录项 ，银行卡不必填。
        QFilter noNeedbankCardQFilter = new QFilter("ismustbankcard", "=", Boolean.FALSE);
        // The bank-card clause accepts two kinds of detail: those that require a card and have
        // one, and those that do not require a card. The clause is built as one group and then
        // and-ed with the rest.
        isNeedbankCardQFilter.or(noNeedbankCardQFilter);

        filter.and(isNeedbankCardQFilter);


        // 以当前业务分类的基本组织作为过滤条件
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // Narrows the candidates to the given org and then to any of the given payroll groups.
        filter.and(orgFilter);

        // 以当前业务分类的薪资组作为过滤条件
        QFilter grpFilter = new QFilter("payrollgroup", "in", payrollGroupIds);
        filter.and(grpFilter);

        return filter;
    }

    // 获取关联的银行代发单ID及审核状态
    public static Map<Long, String> queryAgencyIdByDetailId(Long detailId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_agencypaybill");
        String selectProperty = "id,paydetail.id, auditstatus";
        // Finds the agency-pay bills whose entry rows reference the given detail id.
        QFilter filter = new QFilter("entryentity.paydetail.id", "in", detailId);

        DynamicObject[] agencyPayBillObjs = helper.query(selectProperty, new QFilter[]{filter});

        // A null query result returns null instead of an empty map.
        if (agencyPayBillObjs == null) {
            return null;
        }

        // Maps each bill id to its auditstatus; when a bill id appears twice, the first status is
        // kept.
        return Arrays.stream(agencyPayBillObjs).collect(Collectors.toMap((obj) -> obj.getLong("id"), (obj) -> obj.getString("auditstatus"), (k1, k2) -> k1));
    }

    public static Map<Long, Boolean> validateGrpPerm(String permItemId, List<Long> agencyBillIds) {
        // Fetches the payroll groups granted for the permission item on hsas_agencypaybill. A null
        // set makes the whole result null instead of a map per bill.
        Set<Long> payrollGrpSetByPermItem = SWCPermissionServiceHelper.getPayrollGrpSetByPermItem("/UHMBBGZQ65X", "hsas_agencypaybill", permItemId);
        if (payrollGrpSetByPermItem == null) {
            return null;
        }
        Map<Long, Boolean> agencyBillGrpPermMaps = new HashMap<>(agencyBillIds.size());
        // A bill maps to true only when every payroll group on it is granted. A requested bill
        // that the query does not return gets a null list and so maps to false.
        Map<Long, List<Long>> agencyBillPayRollGroupMaps = getAgencyBillPayRollGroups(agencyBillIds);
        for (Long agencyBillId : agencyBillIds) {
            List<Long> payRollGroupIds = agencyBillPayRollGroupMaps.get(agencyBillId);
            agencyBillGrpPermMaps.put(agencyBillId, validateGrpPerm(payrollGrpSetByPermItem,payRollGroupIds));
        }
        return agencyBillGrpPermMaps;
    }

    private static Map<Long, List<Long>> getAgencyBillPayRollGroups(List<Long> agencyBillIds) {
        Map<Long, List<Long>> agencyBillPayRollGroupMaps = new HashMap<>(agencyBillIds.size());
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_agencypaybill");
        // Reads each bill's payrollgrpmul multi-select rows and keeps the payroll group id that
        // each row references through fbasedataid_id.
        DynamicObject[] query = swcDataServiceHelper.query("id,payrollgrpmul",new QFilter[]{new QFilter("id", "in", agencyBillIds)});
        for (DynamicObject approveBill : query) {
            DynamicObjectCollection payrollgroups = approveBill.getDynamicObjectCollection("payrollgrpmul");
            List<Long> payRollGroupIds = new ArrayList<>(payrollgroups.size());
            for (DynamicObject payrollgroup : payrollgroups) {
                payRollGroupIds.add(payrollgroup.getLong("fbasedataid_id"));
            }
            agencyBillPayRollGroupMaps.put(approveBill.getLong("id"), payRollGroupIds);
        }
        return agencyBillPayRollGroupMaps;
    }

    public static boolean validateGrpPerm(Set<Long> payrollGrpSetByPermItem,List<Long> payRollGroupIds){

        // A bill with no payroll groups is never permitted.
        if(payRollGroupIds == null || payRollGroupIds.size() == 0){
            return false;
        }

        // 权限薪资组为空,返回.
        if (payrollGrpSetByPermItem == null) {
            return true;
        } else {
            // removeAll strips the granted groups from the caller's list in place, so the list is
            // consumed. An empty remainder means every group was granted: groups [1,2] against the
            // grant {1,2,3} give true, and [1,4] gives false.
            payRollGroupIds.removeAll(payrollGrpSetByPermItem);
            return payRollGroupIds.size() == 0;
        }
    }

    /**
     * 利用业务字段的动态属性 为其他动态属性赋值
     * @param agencyBillDy 代发单
     * @param payRollGroupIds 薪资组ID
     */
    public static void setPayRollGroups(DynamicObject agencyBillDy,Set<Long> payRollGroupIds){

        DynamicObjectCollection payRollGroups = agencyBillDy.getDynamicObjectCollection("payrollgrpmul");
        // New rows are created from the collection's own row type, so they match the structure of
        // the multi-select field.
        DynamicObjectType dynamicObjectType = payRollGroups.getDynamicObjectType();
        MainEntityType taskType = EntityMetadataCache.getDataEntityType("hsas_payrollgrp");
        // Appends one row per id, each pointing at a new hsas_payrollgrp object that holds only
        // that id. Existing rows are kept, so repeated calls add the rows again.
        for (Long payRollGroupId : payRollGroupIds) {
            DynamicObject instance = (DynamicObject) dynamicObjectType.createInstance();
            DynamicObject payRollGroup = (DynamicObject) taskType.createInstance();
            payRollGroup.set("id",payRollGroupId);
            instance.set("fbasedataid",payRollGroup);
            payRollGroups.add(instance);
        }

    }

}
