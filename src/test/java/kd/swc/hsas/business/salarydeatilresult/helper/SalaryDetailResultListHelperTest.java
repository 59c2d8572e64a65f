/*
 * Runs SalaryDetailResultListHelper against a fresh SalaryResultFixture data set in the in-memory
 * EntityStore for each test. Several helper methods store results in the FormView page cache keyed
 * by page id. The tests show that a cached answer survives deleting the template, while a view
 * with a new id sees the deletion. Other methods build form show parameters, map task data to
 * strings, or filter item metadata. Some tests change stored records by setting fields on the
 * object from EntityStore.peek without saving, and expect the helper to see the change.
 */
package kd.swc.hsas.business.salarydeatilresult.helper;

import static kd.swc.hsas.business.salarydeatilresult.SalaryResultFixture.row;
import static kd.swc.hsas.business.salarydeatilresult.SalaryResultFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.salarydeatilresult.SalaryResultFixture;
import kd.swc.hsbp.common.cache.SWCAppCache;

class SalaryDetailResultListHelperTest {

    private SalaryResultFixture data;
    /**
     * JUnit 5 creates a new test instance per test method by default, so each test gets its own
     * helper.
     */
    private final SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();

    @BeforeEach
    void setUp() {
        // Clearing first means no records from earlier tests remain, so lookups and counts see
        // only the fixture.
        EntityStore.clear();
        data = new SalaryResultFixture().build();
    }

    /** Template item metadata for a task, cached in the page cache. */
    @Test
    void templateItemInfoForTask() {
        FormView view = new FormView("page1");
        // Keys are sorted through a TreeSet because the map's order is not under test; XX_Other_01
        // has no item and is absent.
        Map<String, Map<String, Object>> items = helper.getCalResultTplInfo(data.tplId(), view, data.taskId());
        assertEquals(Arrays.asList("AC_Year_01", "BS_Bonus_01", "SL_Days_01", "SL_Net_01"),
                new ArrayList<>(new java.util.TreeSet<>(items.keySet())));
        Map<String, Object> net = items.get("SL_Net_01");
        // The name comes from the template alias "实发" and the seq from the template (2). Scale is
        // 2 from the currency, not the item's precision of 3. Sign and currency come from the
        // group version, and isnetsalary is true because the rule's netsalary is slNet.
        assertEquals("实发", net.get("name"));
        assertEquals(2, net.get("seq"));
        assertEquals(2, net.get("scale"));
        assertEquals("amount", net.get("dataType"));
        assertEquals("¥", net.get("sign"));
        assertEquals(String.valueOf(data.currency.getPkValue()), net.get("calCurrencyId"));
        assertEquals(true, net.get("isnetsalary"));
        assertEquals(true, net.get("ispayoutitem"));
        Map<String, Object> days = items.get("SL_Days_01");
        // Empty alias, so the item's own name is used. As a num item it keeps its precision scale
        // 3.
        assertEquals("出勤天数", days.get("name"));
        assertEquals(3, days.get("scale"));
        assertEquals(false, days.get("isnetsalary"));
        // The bonus item has no precision of its own and is an amount, so it also reports the
        // currency's 2.
        assertEquals(2, items.get("BS_Bonus_01").get("scale"));
        assertEquals("CNY", items.get("BS_Bonus_01").get("calCurrencyNum"));
        assertEquals(data.acYear.getPkValue(), items.get("AC_Year_01").get("id"));
        assertEquals(4, items.get("AC_Year_01").get("seq"));

        EntityStore.delete("hsas_calresulttpl", Collections.singletonList(data.tpl.getPkValue()));
        // The same view still returns four items after the template is deleted, because the answer
        // comes from its page cache.
        assertEquals(4, helper.getCalResultTplInfo(data.tplId(), view, data.taskId()).size());
        assertEquals(Collections.emptyMap(), helper.getCalResultTplInfo(data.tplId(), new FormView("p2"), data.taskId()));
        FormView view3 = new FormView("p3");
        // An unknown task gives null, and nothing is cached under page id + tplId + taskId (here
        // "p3", the template id and 42 joined as a string).
        assertNull(helper.getCalResultTplInfo(data.tplId(), view3, 42L));
        assertNull(view3.getPageCache().get("p3" + data.tplId() + 42));
    }

    /** Fallback: a template without result items shows the rule's items with their rule seq. */
    @Test
    void emptyTemplateFallsBackToRuleItems() {
        // A template with no result rows falls back to the rule's item entries. Seq comes from the
        // rule (Net 1, Days 2) and the name from the item, not the other template's alias.
        DynamicObject empty = save("hsas_calresulttpl", "number", "TPL02", "name", "空模板");
        Map<String, Map<String, Object>> items =
                helper.getCalResultTplInfo((Long) empty.getPkValue(), new FormView("p"), data.taskId());
        assertEquals(2, items.size());
        assertEquals(1, items.get("SL_Net_01").get("seq"));
        assertEquals(2, items.get("SL_Days_01").get("seq"));
        assertEquals("实发工资", items.get("SL_Net_01").get("name"));
        // Null both for an unknown task and for a task whose rule version has been cleared.
        assertNull(helper.getSalaryItemByCalTaskId(42L));
        DynamicObject task = EntityStore.peek("hsas_calpayrolltask", data.taskId());
        task.set("calrulev", null);
        assertNull(helper.getSalaryItemByCalTaskId(data.taskId()));
    }

    /** Person-list columns from the template, the default column set, headers and select list. */
    @Test
    void personColumnsAndExportHeaders() {
        FormView view = new FormView("page1");
        // Captions are the alias where set, else the field name. The call also stores the
        // template's highlight colour in the page cache as a colour string.
        Map<String, String> persons = helper.getCalPersonListInfo(data.tplId(), view);
        assertEquals("{name=员工, filenumber=档案编号}", persons.toString());
        assertEquals("#FF991C", view.getPageCache().get("highlightcolor"));
        EntityStore.delete("hsas_calresulttpl", Collections.singletonList(data.tpl.getPkValue()));
        assertEquals(persons, helper.getCalPersonListInfo(data.tplId(), view));
        assertEquals(Collections.emptyMap(), helper.getCalPersonListInfo(data.tplId(), new FormView("p2")));

        // A null list-view id gives the default eleven columns for this task, and the page cache
        // records "false" for isHisTask and "0" for isProration.
        Map<String, String> columns = helper.getCalPersonTplInfo(data.taskId(), null, view);
        assertEquals(Arrays.asList("filenumber", "name", "empnumber", "calstatus", "taxstatus", "paystatus",
                "allotstatus", "salarystatus", "addfiletype", "salaryfilev.adminorg.name", "salaryfilev.empgroup.name"),
                new ArrayList<>(columns.keySet()));
        assertEquals("false", view.getPageCache().get("isHisTask"));
        assertEquals("0", view.getPageCache().get("isProration"));

        DynamicObject task = EntityStore.peek("hsas_calpayrolltask", data.taskId());
        // With both changes, and an empty-string id treated like null, the default set loses
        // taxstatus, paystatus and allotstatus, leaving eight columns; isHisTask becomes "true".
        task.set("tasktype", "2");
        task.set("enabletaxcal", false);
        FormView hisView = new FormView("page2");
        assertEquals(Arrays.asList("filenumber", "name", "empnumber", "calstatus", "salarystatus", "addfiletype",
                "salaryfilev.adminorg.name", "salaryfilev.empgroup.name"),
                new ArrayList<>(helper.getCalPersonTplInfo(data.taskId(), "", hisView).keySet()));
        assertEquals("true", hisView.getPageCache().get("isHisTask"));

        // Of the six configured columns, note is hidden and taxstatus, isproration and
        // calpersonmark are dropped for this changed task. Only name and calstatus remain, with
        // the list view's captions.
        DynamicObject listView = SalaryResultFixture.obj("hsas_callistview");
        row(listView, "columnentryentity", "field", "name", "fieldname", "姓名", "isdisplay", true);
        row(listView, "columnentryentity", "field", "taxstatus", "fieldname", "个税", "isdisplay", true);
        row(listView, "columnentryentity", "field", "isproration", "fieldname", "分段", "isdisplay", true);
        row(listView, "columnentryentity", "field", "calpersonmark", "fieldname", "标记", "isdisplay", true);
        row(listView, "columnentryentity", "field", "note", "fieldname", "备注", "isdisplay", false);
        row(listView, "columnentryentity", "field", "calstatus", "fieldname", "核算状态", "isdisplay", true);
        EntityStore.save(listView);
        assertEquals("{name=姓名, calstatus=核算状态}", helper.getCalPersonTplInfo(data.taskId(),
                String.valueOf(listView.getPkValue()), view).toString());
        // The list-view id is parsed as a number, so "v1" throws NumberFormatException.
        assertThrows(NumberFormatException.class, () -> helper.getCalPersonTplInfo(data.taskId(), "v1", view));

        Map<String, String> info = new LinkedHashMap<>();
        info.put("addfiletype", "添加方式");
        info.put("name", "姓名");
        info.put("empnumber", "工号");
        info.put("salaryfilev.empgroup.name", "计薪人员组");
        // The fixed filenumber, name and empnumber come first without repeats, followed by
        // salaryfilev.id and the other fields; salaryfilev.empgroup.name also brings in
        // empgroup.name.
        assertEquals("filenumber,name,empnumber,salaryfilev.id,addfiletype,salaryfilev.empgroup.name,empgroup.name",
                helper.buildCalPersonSql(info));
        assertEquals("{filenumber=档案编号, name=姓名, empnumber=工号}", helper.getFixedCloum().toString());

        Map<String, Map<String, Object>> grid = new LinkedHashMap<>();
        Map<String, Object> a = new HashMap<>();
        a.put("uniquecode", "SL_A");
        a.put("name", "A");
        a.put("allowresultcover", true);
        Map<String, Object> b = new HashMap<>();
        b.put("uniquecode", "SL_B");
        b.put("name", "B");
        grid.put("SL_A", a);
        grid.put("SL_B", b);
        // In export mode the headers are the info fields (minus filenumber, with name and
        // empnumber moved first) followed by every grid item. In import mode the info order is
        // kept and only items with allowresultcover true are added. A null grid gives just the
        // four info fields.
        assertEquals(Arrays.asList("name", "empnumber", "addfiletype", "salaryfilev.empgroup.name", "SL_A", "SL_B"),
                new ArrayList<>(helper.getExportHeaders(false, grid, info, 7L).keySet()));
        assertEquals(Arrays.asList("addfiletype", "name", "empnumber", "salaryfilev.empgroup.name", "SL_A"),
                new ArrayList<>(helper.getExportHeaders(true, grid, info, 0L).keySet()));
        assertEquals(4, helper.getExportHeaders(false, null, info, null).size());
    }

    /** List columns, font colour by the row's colour id, and show types of Java types. */
    @Test
    void listColumnObjects() {
        // Key, list field key and field name are all set to the same string.
        ListColumn column = helper.createListColumn("slnet01", "实发", 3);
        assertEquals("slnet01", column.getKey());
        assertEquals("slnet01", column.getListFieldKey());
        assertEquals("slnet01", column.getFieldName());
        assertEquals("实发", column.getCaption().toString());
        assertEquals(3, column.getSeq());
        DynamicObject color = save("hsas_calcolor", "name", "红");
        DynamicObject row = SalaryResultFixture.obj("hsas_calperson", "calcolor", color);
        Map<Long, String> colors = new HashMap<>();
        colors.put((Long) color.getPkValue(), "#FF0000");
        // Looks up the row's calcolor key in the map. A miss clears the colour to null instead of
        // keeping the earlier red.
        helper.setFontColor(row, column, colors);
        assertEquals("#FF0000", column.getForeColor());
        helper.setFontColor(row, column, Collections.emptyMap());
        assertNull(column.getForeColor());
        // Maps Java simple type names: BigDecimal to num, Date to date, and anything else, such as
        // Long, to text.
        assertEquals("num", helper.getBCDataType("BigDecimal"));
        assertEquals("date", helper.getBCDataType("Date"));
        assertEquals("text", helper.getBCDataType("Long"));
    }

    /** Templates of the pay group and the template chooser. */
    @Test
    void resultTemplateChooser() {
        // This extra template has status "A" and no pay group row, so only TPL01 is returned for
        // the group.
        save("hsas_calresulttpl", "number", "TPL09", "name", "未审核", "status", "A", "enable", "1");
        DynamicObjectCollection tpls = helper.getCalResultTpl(data.groupId);
        assertEquals(1, tpls.size());
        assertEquals("TPL01", tpls.get(0).getString("number"));
        // Maps the version's key back to its boid, which is groupId.
        assertEquals(data.groupId, helper.getPayGroupIdByVid((Long) data.group.getPkValue()));

        // Offers templates for the task's pay group. The chooser preselects the one with isdefault
        // "1", and its list filter matches exactly one stored template.
        DynamicObjectCollection offered = SalaryDetailResultListHelper.getCalResultTplInfo(data.taskId());
        assertEquals(1, offered.size());
        assertEquals("1", offered.get(0).getString("isdefault"));
        ListShowParameter parameter = SalaryDetailResultListHelper.openCalResultTplPage(data.taskId(), offered);
        assertEquals("bos_listf7", parameter.getFormId());
        assertEquals("hsas_calresulttpl", parameter.getBillFormId());
        assertEquals(ShowType.Modal, parameter.getOpenStyle().getShowType());
        assertEquals("选择模板", parameter.getCaption());
        assertEquals("960px", parameter.getOpenStyle().getInlineStyleCss().getWidth());
        assertEquals("580px", parameter.getOpenStyle().getInlineStyleCss().getHeight());
        assertEquals(data.tpl.getPkValue(), parameter.getSelectedRow());
        assertTrue(parameter.isLookUp());
        assertFalse(parameter.isMultiSelect());
        assertFalse(parameter.isShowTitle());
        QFilter filter = parameter.getListFilterParameter().getQFilters().get(0);
        assertEquals(1, EntityStore.select("hsas_calresulttpl", filter.toArray()).size());

        // Without a default there is no preselected row; an empty collection gives null
        // parameters; an unknown task throws NullPointerException.
        offered.get(0).set("isdefault", "");
        assertNull(SalaryDetailResultListHelper.openCalResultTplPage(data.taskId(), offered).getSelectedRow());
        assertNull(SalaryDetailResultListHelper.openCalResultTplPage(data.taskId(), new DynamicObjectCollection()));
        assertThrows(NullPointerException.class, () -> SalaryDetailResultListHelper.getCalResultTplInfo(42L));
    }

    /** The salary-detail result page and its task parameters. */
    @Test
    void openResultDetailPage() {
        FormShowParameter parameter =
                SalaryDetailResultListHelper.openCalResultDetailPage(data.tplId(), data.taskId(), "root");
        // The page id is the root id, "bill", the task id, "tpl" and the template id joined. The
        // template id is also placed in the app cache under pageId + "_calResultTplCache".
        String pageId = "rootbill" + data.taskId() + "tpl" + data.tplId();
        assertEquals(pageId, parameter.getPageId());
        assertEquals("hsas_calpersonlist", parameter.getFormId());
        assertEquals("hsas_calperson", ((ListShowParameter) parameter).getBillFormId());
        assertEquals(ShowType.MainNewTabPage, parameter.getOpenStyle().getShowType());
        assertEquals("薪资明细结果", parameter.getCaption());
        assertEquals(data.taskId(), (long) parameter.<Long>getCustomParam("payrolltaskdataid"));
        assertEquals("salaryDetailResultPage", parameter.getCustomParam("pageType"));
        assertEquals(data.tplId(), (long) SWCAppCache.get("hsas_calresulttpl_appcache")
                .get(pageId + "_calResultTplCache", Long.class));

        // Values are strings. payrollgroupv holds the version's key, countryId is "0" for this
        // fixture, and an unknown task gives null.
        Map<String, String> taskMap = helper.getTaskInfoToMap(data.taskId());
        assertEquals("2026年1月", taskMap.get("name"));
        assertNull(taskMap.get("payrolltaskdatanumber"));
        assertEquals(String.valueOf(data.group.getPkValue()), taskMap.get("payrollgroupv"));
        assertEquals("0", taskMap.get("countryId"));
        ListShowParameter list = helper.getCalTableListForm("root", data.taskId(), data.tplId());
        // Copies the org id from the task map; calTimes "1" reflects the task's calcount of 1, and
        // the paging and item-display flags are fixed values.
        helper.addSalaryDetailParam(data.taskId(), taskMap, list);
        assertEquals(taskMap.get("orgId"), list.getCustomParam("org"));
        assertEquals("1", list.getCustomParam("calTimes"));
        assertEquals(Boolean.TRUE, list.getCustomParam("isSplitPage"));
        assertEquals(Boolean.FALSE, list.getCustomParam("isShowSalaryItem"));
        assertNull(helper.getTaskInfoToMap(42L));
    }

    /** Summable fields follow the custom parameter IS_SALARYDETAIL_SUM_NUMBER_FIELD. */
    @Test
    void summableFieldFilter() {
        // Items are added to the cached result; FT_X_01 is an amount and SI_Tax_01 has no
        // metadata.
        Map<String, Map<String, Object>> tpl = helper.getCalResultTplInfo(data.tplId(), new FormView("p"), data.taskId());
        Map<String, Object> ft = new HashMap<>();
        ft.put("dataType", "amount");
        tpl.put("FT_X_01", ft);
        tpl.put("SI_Tax_01", new HashMap<>());
        assertFalse(SalaryDetailResultListHelper.isSumNumberField());
        // Without the custom parameter only the AC, BS and SL amount items are kept: SL_Days
        // (num), FT_X_01 and SI_Tax_01 are left out. The kept entries are the same map instances.
        Map<String, Map<String, Object>> sums = SalaryDetailResultListHelper.filterSumFields(tpl);
        assertEquals(Arrays.asList("AC_Year_01", "BS_Bonus_01", "SL_Net_01"),
                new ArrayList<>(new java.util.TreeSet<>(sums.keySet())));
        assertSame(tpl.get("SL_Net_01"), sums.get("SL_Net_01"));
        // Once the parameter is saved as "true", num items such as SL_Days_01 count as summable
        // too.
        save("bos_customparam", "key", "IS_SALARYDETAIL_SUM_NUMBER_FIELD", "value", "true");
        assertTrue(SalaryDetailResultListHelper.isSumNumberField());
        assertTrue(SalaryDetailResultListHelper.filterSumFields(tpl).containsKey("SL_Days_01"));
    }
}
