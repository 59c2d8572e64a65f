/*
 * Checks PayRollTaskService's form-side helpers on a FormView whose data model wraps a plain
 * DynamicObject, so every value the service writes into the model can be read back from that
 * object. Each test rebuilds the store and the fixture. The view holds only calrulev and period
 * base-data controls, which are the ones whose filters and enable state the assertions inspect.
 * Messages the service raises are collected as view notifications.
 */
package kd.swc.hsas.business.payrolltask.service;

import static kd.swc.hsas.business.payrolltask.service.PayRollTaskFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

class PayRollTaskServiceFormTest {

    private final PayRollTaskService service = PayRollTaskService.createInstance();
    private PayRollTaskFixture data;
    private FormView view;
    private DynamicObject form;

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        data = new PayRollTaskFixture();
        form = new DynamicObject();
        // An empty anonymous subclass is enough to instantiate the abstract model around form.
        view = new FormView("task-page", new AbstractFormDataModel(form) {
        });
        view.putControl("calrulev", new BasedataEdit("calrulev"));
        view.putControl("period", new BasedataEdit("period"));
    }

    @Test
    void groupSceneListOfCurrentVersion() {
        // The list shows the group version valid at jan31: its first filter's value is that
        // version's key, and the base group key travels as the payRollGrpId custom parameter.
        ListShowParameter list = service.getPayRollGroupEntityInfoShowParameter((Long) data.group.getPkValue(), data.jan31);
        assertEquals("hsas_payrollgrpschis", list.getBillFormId());
        assertEquals("700px", list.getOpenStyle().getInlineStyleCss().getWidth());
        assertEquals(data.groupV.getPkValue(), list.getListFilterParameter().getQFilters().get(0).getValue());
        assertEquals(data.group.getPkValue(), list.getCustomParams().get("payRollGrpId"));
        assertTrue(list.isHasRight());
    }

    @Test
    void periodDatesRuleVersionAndGroupVersionTip() {
        // The group version must be in the model before the call; the period then gives the end
        // date, payroll date, year 2026 and month 1.
        form.set("payrollgroupv", data.groupV);
        service.setDateAboutPeriodAndCalRuleV(view, data.period, (Long) data.rule.getPkValue());
        assertEquals(Arrays.asList(data.jan31, data.jan1, 2026, 1), Arrays.asList(form.getDate("ENDDATE"),
                form.getDate("payrolldate"), form.get("payrollyear"), form.get("payrollmonth")));
        // calrulev receives the rule version that has started by the end date, the control stays
        // enabled, and its F7 filter admits only that version.
        assertEquals(data.ruleV.getPkValue(), form.get("calrulev"));
        assertEquals(Boolean.TRUE, view.getEnable("calrulev"));
        BasedataEdit ruleF7 = view.getControl("calrulev");
        assertEquals(Collections.singletonList(data.ruleV.getPkValue()), idsMatching(ruleF7));
        assertTrue(view.getNotifications().isEmpty());

        // The fixture's own group version object is changed in place, so moving its bsed past
        // jan31 makes the version invalid over the task's dates and produces the notification.
        DynamicObject lateGroupV = data.groupV;
        lateGroupV.set("bsed", SWCDateTimeUtils.parseDate((Object) "2026-02-01"));
        form.set("payrollgroupv", lateGroupV);
        service.verifyPayrollGrpV(view, data.jan31);
        assertTrue(view.getNotifications().get(0).startsWith("所选薪资核算组版本在薪资起止日期范围内无效"));
    }

    /**
     * Applies the control's current F7 filter to hsas_calrule and returns the keys it admits.
     */
    private java.util.List<Object> idsMatching(BasedataEdit edit) {
        java.util.List<Object> ids = new java.util.ArrayList<>();
        for (DynamicObject row : new SWCDataServiceHelper("hsas_calrule").query("id",
                new kd.bos.orm.query.QFilter[] {edit.getQFilter()})) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    @Test
    void ruleVersionMissingOrNoRule() {
        // An end date before the rule version's bsed finds no version: calrulev stays null, the
        // page cache flags isCalRuleVF7Null with the string true, and one notification is raised.
        service.setCalRuleV(view, (Long) data.rule.getPkValue(), SWCDateTimeUtils.parseDate((Object) "2025-06-30"));
        assertNull(form.get("calrulev"));
        assertEquals("true", view.getPageCache().get("isCalRuleVF7Null"));
        assertEquals(1, view.getNotifications().size());
        // Rule id 0 disables the control, and the filter call with id 0 leaves the F7 filter
        // unset.
        service.setCalRuleV(view, 0L, new Date());
        assertEquals(Boolean.FALSE, view.getEnable("calrulev"));
        service.setCalRuleVF7Filter(view, 0L, new Date());
        assertNull(((BasedataEdit) view.getControl("calrulev")).getQFilter());
        // A period saved with only a name, and no payroll date in the model, leaves payrollyear as
        // the empty string instead of a number.
        form.set("payrolldate", null);
        service.setDateAboutPeriodAndCalRuleV(view, save("hsbs_calperiod", "name", "x"), 0L);
        assertEquals("", form.get("payrollyear"));
    }

    @Test
    void periodFilterFromPeriodType() {
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        plugin.setView(view);
        DynamicObject type = data.periodType;
        // Listing the period in the type's entry makes it an admitted key; false means the check
        // passed and the period control got a filter on id.
        type.getDynamicObjectCollection("entryentity").addNew().setPkValue(data.period.getPkValue());
        EntityStore.save(type);
        assertFalse(service.checkPeriodTypeInfoAndSetFilterForPeriod(plugin, (Long) type.getPkValue()));
        assertEquals("id", ((BasedataEdit) view.getControl("period")).getQFilter().getProperty());

        // Disabling the type makes the method return true and raise a message naming the type; an
        // id with no stored row also returns true.
        type.set("enable", "0");
        EntityStore.save(type);
        assertTrue(service.checkPeriodTypeInfoAndSetFilterForPeriod(plugin, (Long) type.getPkValue()));
        assertEquals("“期间类型”：Monthly被禁用，无法使用期间数据。", view.getNotifications().get(0));
        assertTrue(service.checkPeriodTypeInfoAndSetFilterForPeriod(plugin, -1L));
    }
}
