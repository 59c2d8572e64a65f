/*
 * Reads and writes calculation result templates (hsas_calresulttpl) and assembles default person
 * field descriptions for them. One method finds templates already marked default for given payroll
 * groups, and another saves an array of template objects back, so a caller can load, change and
 * persist defaults in two steps. A lookup by number returns template rows with their payroll-list
 * and result-list entry fields. A static method builds four preset person field descriptions from
 * the field configuration and the field-source objects.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算结果模板业务处理
 *
 */
public class CalResultTplServiceHelper {

    public DynamicObject[] getCalResultTplIsDefaultInfo(List<Long> payRollGroupIds, long calResultTpl) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
        QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "in", payRollGroupIds);
        filter.and("isdefault", "=", "1");
        // Matches templates linked to any of the given payroll groups and marked default. A
        // nonzero calResultTpl is excluded from the matches, while 0 excludes nothing.
        if (calResultTpl != 0L) {
            filter.and("id", "!=", calResultTpl);
        }
        String fields = "id,isdefault";
        return helper.query(fields, new QFilter[] {filter}, null);
    }

    public void updateCalResultDefaultInfo(DynamicObject[] defaultInfo) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
        // Writes the given objects back as they are; this method changes nothing, so any edit such
        // as to isdefault must be made before the call.
        helper.update(defaultInfo);
    }

    public List<DynamicObject> getCalResultTplByNumber(Collection<String> numbers) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
        QFilter filter = new QFilter("number", "in", numbers);
        DynamicObjectCollection resultTplObjs = helper.queryOriginalCollection(
            "number,payrolllist.id,payrolllist.fieldsource,payrolllist.field,resultlist.id,resultlist.itemcategory,resultlist.itemnumber",
            new QFilter[] {filter});
        // The collection's rows are copied into a new list.
        return resultTplObjs.stream().collect(Collectors.toList());
    }

    public static List<Map<String, Object>> getDefaultPersonFieldList() {
        List<Map<String, Object>> personFieldList = new ArrayList<>(10);
        SWCDataServiceHelper perRuleObjHelper = new SWCDataServiceHelper("hsbs_perruleobj");
        DynamicObjectCollection perRuleObjs = perRuleObjHelper
            .queryOriginalCollection("number,name", new QFilter[] {new QFilter("id", "in", Arrays.asList(10001L, 10000L))});
        // Keyed by source number; toMap throws IllegalStateException if two rows share a number.
        Map<String, String> perRuleMap = perRuleObjs.stream()
            .collect(Collectors.toMap(perRuleObj -> perRuleObj.getString("number"), perRuleObj -> perRuleObj.getString("name")));
        // 默认字段对应的字段来源
        Map<String, String> fieldSourceMap = new HashMap<>(16);
        // If a number is missing from the query result, its fields get a null source.
        fieldSourceMap.put("name", perRuleMap.get("10000"));
        fieldSourceMap.put("empnumber", perRuleMap.get("10000"));
        fieldSourceMap.put("filenumber", perRuleMap.get("10001"));
        fieldSourceMap.put("salaryfilev.adminorg.name", perRuleMap.get("10001"));

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        // 姓名、员工工号、薪资档案号、所属行政组织
        List<String> defaultFieldList = Arrays.asList("name", "empnumber", "filenumber", "salaryfilev.adminorg.name");
        QFilter filter = new QFilter("field", "in", defaultFieldList);
        DynamicObject[] filedCfgs = helper.query("name,number,perruleobj,perruleobj.number,perruleobj.id,field,type", new QFilter[] {filter});
        for (DynamicObject filedCfg : filedCfgs) {
            Map<String, Object> fieldMap = new HashMap<>(6);
            String field = filedCfg.getString("field");
            // The filter returns only the four listed fields, so each config finds its source here
            // unless that source itself was missing.
            fieldMap.put("fieldsource", fieldSourceMap.get(field));
            fieldMap.put("fieldname", filedCfg.getString("name"));
            fieldMap.put("fieldtype", filedCfg.getString("type"));
            fieldMap.put("field", field);
            // fieldnumber uses the sourceId_number form also used for leaf ids in
            // CalPersonAddItemServiceHelper, for example 10000_name when perruleobj.id is 10000
            // and number is name.
            fieldMap.put("fieldnumber", filedCfg.getString("perruleobj.id") + "_" + filedCfg.getString("number"));
            fieldMap.put("perruleobj", filedCfg.getDynamicObject("perruleobj"));
            personFieldList.add(fieldMap);
        }
        return personFieldList;
    }
}
